package com.t4l.awt;

import java.io.Serializable;

/**
 * A specified joint in a path
 */
public class Joint
	implements Serializable
{
	@SuppressWarnings("unused")
    private static final long serialVersionUID = -957195239775490734L;

	/**
	 * This is a 'sharp' node (both splines disappear)
	 */
	public final static int TYPE_SHARP = 0;
	public boolean isSmooth()
	{
		// Both sides must point the same way within TEST_ACCURACY per axis; the stored type is not
		// consulted.
		if(Math.abs(dx1 - dx2) > TEST_ACCURACY)
			return(false);
		if(Math.abs(dy1 - dy2) > TEST_ACCURACY)
			return(false);
		return(true);
	}
	public boolean isSharp()
	{
		// True only when all four slopes are within TEST_ACCURACY of zero, whatever the stored
		// type says.
		if(Math.abs(dx1) > TEST_ACCURACY)
			return(false);
		if(Math.abs(dx2) > TEST_ACCURACY)
			return(false);
		if(Math.abs(dy1) > TEST_ACCURACY)
			return(false);
		if(Math.abs(dy2) > TEST_ACCURACY)
			return(false);
		return(true);
	}
	public String toString()
	{	
		String s = "[" + dx1 + "][" + dy1 + "][" + dx2 + "][" + dy2 + "]";
		if(type == TYPE_SHARP)
			s += "[sharp]";
		else
		if(type == TYPE_SMOOTH)
			s += "[smooth]";
		else
			s += "[angled]";
		return(s);
	}

	/**
	 * Creates a reflection of the current node along the X axis:
	 * [ -1 0 ]
	 * [ 0 1  ] 
	 */
	public Joint flipHorizontal()
	{
		// Negates only the x parts, so both sides keep their type and a smooth joint stays smooth.
		return(new Joint(-dx1, dy1, -dx2, dy2, type));
	}
	/**
	 * Creates a reflection of the current node along the Y axis:
	 * [ 1 0 ]
	 * [ 0 -1  ] 
	 */
	public Joint flipVertical()
	{
		return(new Joint(dx1, -dy1, dx2, -dy2, type));
	}


	/**
	 * This is a 'smooth' node (both splines are equal in slope)
	 */
	public final static int TYPE_SMOOTH = 1;
	/**
	 * This is a 'sharp angled' node (both splines are not equal in slope)
	 */
	public final static int TYPE_ANGLED = 2;
	/**
	 * This is the case type of this joint
	 */
	final public int type;
	/**
	 * Returns the type
	 */
	public int getType()
	{
		return(this.type);
	}

	/**
	 * The acceptable deviation rate to detect equality when checking between
	 * objects. 
	 */
	public static float TEST_ACCURACY = .01f;

	/**
	 * A new joint with no trajectory
	 */
	public Joint()
	{
		this(0,0,0,0);
	}
	/**
	 * Creates a copy of a joint (clone)
	 */ 
	public Object clone()
	{
		return(new Joint(this));
	}
	/**
	 * Creates a copy of a joint (clone)
	 */ 
	public Joint(Joint j)
	{
		this.dx1 = j.dx1;
		this.dx2 = j.dx2;
		this.dy1 = j.dy1;
		this.dy2 = j.dy2;
		this.type = j.type;
	}
	/**
	 * Creates a joint with a new type 
	 */
	public Joint(Joint j, int type)
	{
		this(j.dx1, j.dy1, j.dx2, j.dy2, type);
	}
	/**
	 * Joint with the same slope on both sides
	 */
	public Joint(float x1, float y1,
		int type)
	{
		this(x1, y1, x1, y1, type);
	}
	/**
	 * Attempts to guess the type of the joint using the TEST_ACCURACY...
	 */
	public Joint(float x1, float y1,
		float x2, float y2)
	{
		// The type is inferred with the tests in getType, so it never fails the checks in the
		// five-argument constructor.
		this(x1, y1, x2, y2, getType(x1, y1, x2, y2));
	}
	private final static int getType(float x1, float y1,
		float x2, float y2)
	{
		// Sharp is tested first, because an all-zero joint also has equal sides and would
		// otherwise count as smooth.
		if(Math.abs(x1) < TEST_ACCURACY && 
			Math.abs(x2) < TEST_ACCURACY && 
			Math.abs(y1) < TEST_ACCURACY && 
			Math.abs(y2) < TEST_ACCURACY)
			return(Joint.TYPE_SHARP);
		else
		if(Math.abs(x1 - x2) < TEST_ACCURACY &&
			Math.abs(y1 - y2) < TEST_ACCURACY)
			return(Joint.TYPE_SMOOTH);
		return(Joint.TYPE_ANGLED);
	}
	/**
	 * Construct a new joint
	 */
	public Joint(float x1, float y1,
		float x2, float y2,
		int type)
	{
		this.dx1 = x1;
		this.dy1 = y1;
		this.dx2 = x2;
		this.dy2 = y2;

		if(!(type == TYPE_ANGLED || type == TYPE_SMOOTH || type == TYPE_SHARP))
			throw new IllegalArgumentException("The type must be one of the three com.t4l.awt.Joint constants: SMOOTH, SHARP or ANGLED.");
		this.type = type;

		if(type == TYPE_SHARP)
		{
			// These are signed comparisons, so large negative slopes pass as sharp; compare
			// getType, which uses absolute values.
			if(!(x1 < TEST_ACCURACY && y1 < TEST_ACCURACY && 
				x2 < TEST_ACCURACY && y2 < TEST_ACCURACY))
				throw new IllegalArgumentException(
					"To construct a sharp node, all the slope information " + 
					"needs to be near zero.  dx1: " + dx1 + " dy1: " + dy1 + " dx2: " + dx2 + " dy2: " + dy2);
		}
		else 
		if(type == TYPE_SMOOTH)
		{
			// Angled joints get no check, so any four slopes are accepted for them.
			if(!(Math.abs(x1 - x2) < TEST_ACCURACY && Math.abs(y1 - y2) < TEST_ACCURACY))
				throw new IllegalArgumentException(
					"To construct a smooth node, the dx and dy of each side " + 
					"must be nearly equal.  dx1: " + dx1 + " dy1: " + dy1 + " dx2: " + dx2 + " dy2: " + dy2);
		}
	}
	/**
	 * The slopes of the two splines leaving this joint, one on
	 * each side.
	 */
	final public float dx1, dy1, dx2, dy2;

	/**
	 * Returns true if this node is similar to the other.
	 */
	public boolean equals(float dx1, float dy1,
		float dx2, float dy2)
	{
		// Compares slopes only, not the type, unlike equals(Object).
		if(Math.abs(this.dx1 - dx1) > TEST_ACCURACY)
			return(false);
		if(Math.abs(this.dy1 - dy1) > TEST_ACCURACY)
			return(false);
		if(Math.abs(this.dx2 - dx2) > TEST_ACCURACY)
			return(false);
		if(Math.abs(this.dy2 - dy2) > TEST_ACCURACY)
			return(false);
		return(true);
	}

	/**
	 * Returns true if the two nodes are similar enough to be
	 * considered equal in functionality.
	 */
	public boolean equals(Object o)
	{
		if(o == this)
			return(true);
		else if(o instanceof Joint)
		{
			Joint j = (Joint) o;
			// Two joints with the same slopes but different types are never equal.
			if(type != j.type)
				return(false);

			// Tolerance makes this test non-transitive, so hashCode depends only on the type.
			if(Math.abs(j.dx1 - dx1) > TEST_ACCURACY)
				return(false);
			if(Math.abs(j.dy1 - dy1) > TEST_ACCURACY)
				return(false);
			if(Math.abs(j.dx2 - dx2) > TEST_ACCURACY)
				return(false);
			if(Math.abs(j.dy2 - dy2) > TEST_ACCURACY)
				return(false);
			return(true);
		}
		else
			return(false);
	}

	/**
	 * Consistent with equals(Object): joints that are equal share a type.
	 */
	public int hashCode()
	{
		return(type);
	}

	/**
	 * Blends the joint properties
	 */
	public static Joint blendJoints(Joint from, Joint to, float progress)
	{
		// Plain linear interpolation: progress 0 gives from, 1 gives to, 0.25 gives 0.75*from +
		// 0.25*to.
		float dx1 = (from.dx1 * (1 - progress)) + (to.dx1 * progress);
		float dy1 = (from.dy1 * (1 - progress)) + (to.dy1 * progress);
		float dx2 = (from.dx2 * (1 - progress)) + (to.dx2 * progress);
		float dy2 = (from.dy2 * (1 - progress)) + (to.dy2 * progress);

		// The type is guessed again from the blended slopes, so blending two angled joints can
		// give a smooth one.
		return(new Joint(dx1, dy1, dx2, dy2));
	}
}
