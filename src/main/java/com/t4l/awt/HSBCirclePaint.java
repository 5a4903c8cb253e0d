/*
 * Paints a round HSB color picker in which each of hue, saturation and brightness is either a
 * fixed value from zero to one or one of three negative mode constants. CIRCLE makes a component
 * follow the angle around the center, and INWARD or OUTWARD make it follow the distance from the
 * center. The constructor validates the components, keeps a float copy of the bounds and passes
 * the bounds center to the superclass. createContext hands drawing to a cached
 * HSBCirclePaintContext. getHSB maps a point to three components, and getPoint inverts that
 * mapping. All point methods measure from a circle whose top-left corner is at the origin, not at
 * the bounds position.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class HSBCirclePaint extends AngularGradientPaint implements ColorLocator {
	/**
	 * The mode constants are negative so they can never clash with a literal component value,
	 * which must lie between zero and one.
	 */
	public static final float INWARD  = -1f;
	public static final float OUTWARD = -2f;
	public static final float CIRCLE  = -3f;

	/**
	 * Each component holds either a fixed value from zero to one or one of INWARD, OUTWARD or
	 * CIRCLE.
	 */
	public final float hue, saturation, brightness;

	public final boolean useWebSafe;
	public final boolean useRYB;

	/**
	 * This is a float copy of the constructor's rectangle, and getBounds hands out clones of it,
	 * so callers cannot resize the paint.
	 */
	protected Rectangle2D.Float bounds;

	@Override
	public Rectangle2D getBounds() { return (Rectangle2D)bounds.clone(); }

	public HSBCirclePaint(final float hue, final float saturation, final float brightness, final Rectangle2D bounds) {
		// The defaults are no web-safe colors, a starting angle of pi/2 and RYB hue mapping turned
		// on.
		this(hue, saturation, brightness, bounds, false, Math.PI/2, true);
	}

	public HSBCirclePaint(final float hue, final float saturation, final float brightness, final Rectangle2D bounds, final boolean useWebSafe, final boolean useRYB) {
		this(hue, saturation, brightness, bounds, useWebSafe, Math.PI/2, useRYB);
	}

	public HSBCirclePaint(final float hue, final float saturation, final float brightness, final Rectangle2D bounds, final boolean useWebSafe, final double initialAngleRadians, final boolean useRYB) {
		// The gradient handed to the superclass is two white stops around the bounds center.
		// createContext below builds its own context from the HSB fields.
		super(new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()), new Color[]{
				Color.white, Color.white
		}, new float[]{ 1f }, (float)initialAngleRadians);

		checkParam(hue, "hue");
		checkParam(saturation, "saturation");
		checkParam(brightness, "brightness");

		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
		this.bounds = new Rectangle2D.Float(
				(float)bounds.getX(),
				(float)bounds.getY(),
				(float)bounds.getWidth(),
				(float)bounds.getHeight());

		this.useRYB = useRYB;
		this.useWebSafe = useWebSafe;
		this.initialAngle = (float)initialAngleRadians;
	}

	private void checkParam(final float f, final String name) {
		boolean error = false;
		if (f>1f) error = true;
		// A value passes if it is at most one and is either non-negative or exactly a mode
		// constant. For example, -1 is accepted as INWARD, while -0.5 and 1.5 both throw.
		if (f<0f && f!=INWARD && f!=OUTWARD && f!=CIRCLE) error = true;

		if (error)
			throw new IllegalArgumentException("Illegal " + name + " value: " + f + ".  This value should be between zero and one, or it should be one of the special constants INWARD, OUTWARD, or CIRCLE.");
	}

	/**
	 * The last context is cached together with a copy of the transform it was built for, and it is
	 * reused while later transforms are equal to that copy.
	 */
	AffineTransform lastUsedTransform = null;
	HSBCirclePaintContext lastContext;
	@Override
	public PaintContext createContext(
			final ColorModel cm,
			final Rectangle r,
			final Rectangle2D r2d,
			final AffineTransform xform,
			final RenderingHints hints) {
		try {
			// The null check on lastContext runs first, so equals is never called on the
			// still-null lastUsedTransform. The transform is copied so that later changes to the
			// caller's object cannot silently match the cache key.
			if (lastContext==null || !lastUsedTransform.equals(xform)) {
				lastUsedTransform = new AffineTransform(xform);
				lastContext = new HSBCirclePaintContext(hue, saturation, brightness, bounds, this.useWebSafe, xform, initialAngle, useRYB);
			}
			return lastContext;
		} catch (final NoninvertibleTransformException e) {
			throw new IllegalArgumentException("transform should be invertible: "+xform.toString());
		}
	}

	@Override
	public int getTransparency() { return Transparency.TRANSLUCENT; }

	/**
	 * Returns null for points outside the circle, because getHSB does.
	 */
	public Color getColor(final Point p) {
		final float[] f = getHSB(p);
		if (f==null) return null;
		return new Color(Color.HSBtoRGB(f[0], f[1], f[2]));
	}

	/**
	 * A point inside the circle comes back unchanged. Any other point is moved onto the rim along
	 * its ray from the center. With a radius of 50, the point (150,50) has angle 0 and maps to
	 * (100,50).
	 */
	public Point getClosestPointTo(final Point p) {
		if (contains(p)) return p;

		final float TWO_PI = (float)Math.PI*2f;
		final float maxRadius = (float)Math.min(bounds.getWidth(), bounds.getHeight())/2f;
		final Point2D center = new Point2D.Double(maxRadius, maxRadius);

		float theta = (float)Math.atan2(p.getY()-maxRadius, p.getX()-maxRadius);

		return new Point(
				(int)(.5+center.getX()+maxRadius*Math.cos(theta)),
				(int)(.5+center.getY()+maxRadius*Math.sin(theta))
		);
	}

	public float[] getRGB(final Point p) {
		final Color c = getColor(p);
		if (c==null) return null;
		return new float[] {
				c.getRed()  /255f,
				c.getGreen()/255f,
				c.getBlue() /255f
		};
	}

	/**
	 * Returns null for points outside the circle. Inside it, the angle and distance from the
	 * center are each normalized to the range zero to one.
	 */
	public float[] getHSB(final Point p) {
		if (!contains(p)) return null;

		final float TWO_PI = (float)Math.PI*2f;
		final float maxRadius = (float)Math.min(bounds.getWidth(), bounds.getHeight())/2f;
		final Point2D center = new Point2D.Double(maxRadius, maxRadius);
		float radius = (float)center.distance(p);

		float theta = (float)Math.atan2(p.getY()-maxRadius, p.getX()-maxRadius);
		// The initial angle rotates where the angle-based values start on the circle.
		theta += initialAngle;

		// This wraps a negative angle into the range 0 to 2pi. For example, -pi/2 becomes pi/2
		// after negation and stays pi/2 after the reduction, then becomes -pi/2+2pi = 3pi/2.
		if (theta<0f) {
			theta = -theta;
			theta -= ((int)(theta/TWO_PI))*TWO_PI; // confine theta to 0 to 2PI
			theta = -theta + TWO_PI;
		}
		else {
			theta -= ((int)(theta/TWO_PI))*TWO_PI; // confine theta to 0 to 2PI
		}

		theta /= TWO_PI;
		// Radius becomes 0 at the center and 1 on the rim, which INWARD reverses.
		radius /= maxRadius;

		final float[] f = new float[3];
		// Only hue is passed through the RYB conversion. Saturation and brightness use the plain
		// normalized values.
		if (hue==CIRCLE) {
			f[0] = theta;
			if (useRYB) f[0] = MiscAWT.RGBtoRYB(f[0]);
		}
		else if (hue==INWARD) {
			f[0] = 1f-radius;
			if (useRYB) f[0] = MiscAWT.RGBtoRYB(f[0]);
		}
		else if (hue==OUTWARD) {
			f[0] = radius;
			if (useRYB) f[0] = MiscAWT.RGBtoRYB(f[0]);
		}
		else f[0] = hue;

		if (saturation==CIRCLE) f[1] = theta;
		else if (saturation==INWARD) f[1] = 1f-radius;
		else if (saturation==OUTWARD) f[1] = radius;
		else f[1] = saturation;

		if (brightness==CIRCLE) f[2] = theta;
		else if (brightness==INWARD) f[2] = 1f-radius;
		else if (brightness==OUTWARD) f[2] = radius;
		else f[2] = brightness;

		return f;
	}

	/**
	 * This is the inverse of getHSB. When componentsAreHSB is false, the three floats are read as
	 * RGB, turned into a Color, and brought back here as HSB values.
	 */
	public Point getPoint(float c1, float c2, float c3, final boolean componentsAreHSB) {
		if (!componentsAreHSB) {
			return getPoint(new Color(c1, c2, c3));
		}

		final float[] f = new float[]{ c1, c2, c3 };

		// -1 marks that no component has supplied an angle or a radius yet.
		double theta = -1;
		double radius = -1;
		final double maxRadius = Math.min(bounds.getWidth(), bounds.getHeight()) / 2;

		// The hue is converted back from RYB to undo the conversion that getHSB applies.
		if (useRYB)
			f[0] = MiscAWT.RYBtoRGB(f[0]);

		// If several components share a mode, the later check overwrites the earlier one, so
		// brightness wins over saturation and saturation wins over hue.
		if (hue==INWARD)
			radius = 1f - f[0];
		else if (hue==OUTWARD)
			radius = f[0];
		else if (hue==CIRCLE)
			theta = f[0];

		if (saturation==INWARD)
			radius = 1f - f[1];
		else if (saturation==OUTWARD)
			radius = f[1];
		else if (saturation==CIRCLE)
			theta = f[1];

		if (brightness==INWARD)
			radius = 1f - f[2];
		else if (brightness==OUTWARD)
			radius = f[2];
		else if (brightness==CIRCLE)
			theta = f[2];

		// A point can only be located when one component is CIRCLE and another is INWARD or
		// OUTWARD.
		if (theta==-1)
			throw new IllegalStateException("This HSBCirclePaint cannot implement getPoint(), "
					+ "because none of the HSB values are set to CIRCLE.");

		if (radius==-1)
			throw new IllegalStateException("This HSBCirclePaint cannot implement getPoint(), "
					+ "because none of the HSB values are set to OUTWARD or INWARD.");

		final Point2D center = new Point2D.Double(maxRadius, maxRadius);
		// The fraction is scaled back to radians, and initialAngle is subtracted to undo the
		// rotation that getHSB applies. Adding 0.5 before truncating rounds the coordinates.
		theta = theta*2*Math.PI;

		return new Point(
				(int)(center.getX()+maxRadius*radius*Math.cos(theta-initialAngle) + 0.5),
				(int)(center.getY()+maxRadius*radius*Math.sin(theta-initialAngle) + 0.5)
		);
	}

	public Point getPoint(final Color c) {
		final float f[] = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		return getPoint(f[0], f[1], f[2], true);
	}

	/**
	 * Tests against a circle inscribed in a square at the origin, with a diameter equal to the
	 * shorter side of the bounds. The bounds' x and y are ignored.
	 */
	public boolean contains(final Point p) {
		final float radius = (float)Math.min(bounds.getWidth(), bounds.getHeight())/2f;
		final Ellipse2D e = new Ellipse2D.Float(0f, 0f, radius*2f, radius*2f);
		return e.contains(p);
	}
}
