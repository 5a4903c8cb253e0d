/*
 * Holds a snapshot of six drop-shadow settings that can be taken from a HasDropShadow, copied,
 * compared, and written back with set. equals tolerates small float differences and accepts a
 * HasDropShadow by snapshotting it first. The static copyState methods copy settings between
 * HasDropShadow objects without keeping a snapshot.
 */
package com.t4l.awt;

import java.awt.Color;

/**
 * This class is used to store state information about a DropShadow effect. It
 * is used to facilitate creating undoable edits for changes in DropShadow
 * effects.
 *
 */
public class DropShadowState {

	float transparency;
	float diffusion;
	Color color;
	float angle;
	float displacement;
	boolean active;

	public String toString() {
		return "DropShadowState[" + "transparency=" + transparency + ", "
				+ "diffusion=" + diffusion + ", " + "color=" + color + ", "
				+ "angle=" + angle + ", " + "displacement=" + displacement
				+ "]";
	}

	/**
	 * Copies field by field, sharing the Color reference, which is immutable.
	 */
	public DropShadowState(DropShadowState other) {
		transparency = other.transparency;
		diffusion = other.diffusion;
		color = other.color;
		angle = other.angle;
		displacement = other.displacement;
		active = other.active;
	}

	public boolean isActive() {
		return active;
	}

	public float getTransparency() {
		return transparency;
	}

	public Color getColor() {
		return color;
	}

	public float getDiffusion() {
		return diffusion;
	}

	public float getAngle() {
		return angle;
	}

	public float getDisplacement() {
		return displacement;
	}

	public Object clone() {
		return new DropShadowState(this);
	}

	public DropShadowState(HasDropShadow source) {
		transparency = source.getShadowAlpha();
		diffusion = source.getShadowDiffusion();
		color = source.getShadowColor();
		angle = source.getShadowTheta();
		displacement = source.getShadowOffset();
		active = source.isShadowActive();
	}

	public DropShadowState(float alpha, float diffusion, Color color,
			float angle, float displacement, boolean active) {
		transparency = alpha;
		this.diffusion = diffusion;
		this.color = color;
		this.angle = angle;
		this.displacement = displacement;
		this.active = active;
	}

	/**
	 * A HasDropShadow argument is first turned into a snapshot and compared with this one, so a
	 * state can be tested directly against a live source.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof HasDropShadow) {
			return new DropShadowState((HasDropShadow) obj).equals(this);
		}

		if (obj == this)
			return true;
		if (!(obj instanceof DropShadowState))
			return false;

		DropShadowState s = (DropShadowState) obj;
		// Float fields match within 0.0001; for example, transparency 0.50000 and 0.50005 count as
		// equal, while 0.5 and 0.5002 do not.
		if (Math.abs(s.transparency - transparency) > 0.0001)
			return false;
		if (Math.abs(s.diffusion - diffusion) > 0.0001)
			return false;
		if (Math.abs(s.displacement - displacement) > 0.0001)
			return false;
		if (Math.abs(s.angle - angle) > 0.0001)
			return false;
		// The color must be exactly equal, with no tolerance.
		if (!color.equals(s.color))
			return false;
		if (active != s.active)
			return false;

		return true;
	}

	public static void copyState(HasDropShadow source,
			HasDropShadow[] destination) {
		// The source is read once before the loop, so every destination gets the same values even
		// if writing to one of them changes the source.
		float transparency = source.getShadowAlpha();
		float diffusion = source.getShadowDiffusion();
		Color color = source.getShadowColor();
		float angle = source.getShadowTheta();
		float displacement = source.getShadowOffset();
		boolean active = source.isShadowActive();

		for (int i = 0; i < destination.length; i++) {
			destination[i].setShadowAlpha(transparency);
			destination[i].setShadowDiffusion(diffusion);
			destination[i].setShadowColor(color);
			destination[i].setShadowTheta(angle);
			destination[i].setShadowOffset(displacement);
			destination[i].setShadowActive(active);
		}
	}

	public static void copyState(HasDropShadow source,
			HasDropShadow destination) {
		// Wraps the single destination in an array so both overloads share one copy loop.
		copyState(source, new HasDropShadow[] { destination });
	}

	public void set(HasDropShadow target) {
		target.setShadowAlpha(transparency);
		target.setShadowColor(color);
		target.setShadowDiffusion(diffusion);
		target.setShadowTheta(angle);
		target.setShadowOffset(displacement);
		target.setShadowActive(active);
	}

}
