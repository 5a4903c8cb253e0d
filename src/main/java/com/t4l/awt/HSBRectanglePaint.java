/*
 * Paints a rectangular HSB picker in which each of hue, saturation and brightness is either a
 * fixed value from zero to one or one of four negative direction constants. A direction constant
 * makes that component follow the horizontal or vertical position within the bounds. The
 * constructor validates the components and clones the bounds. createContext hands drawing to an
 * HSBRectanglePaintContext that is cached per transform. getHSB maps a point inside the bounds to
 * components, and getColor and getRGB build on it. getPoint inverts the mapping when one component
 * varies horizontally and another varies vertically. Unlike the circle paint, this one uses the
 * bounds' real position.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class HSBRectanglePaint implements Paint, ColorLocator {
	/**
	 * The direction constants are negative so they cannot clash with fixed component values.
	 */
	public static final float LEFT_TO_RIGHT = -1f;
	public static final float RIGHT_TO_LEFT = -2f;
	public static final float TOP_TO_BOTTOM = -3f;
	public static final float BOTTOM_TO_TOP = -4f;

	public final float hue, saturation, brightness;

	public final boolean useWebSafe;
	public final boolean useRYB;

	/**
	 * The bounds are cloned on the way in and on the way out, so no caller shares this rectangle.
	 */
	protected Rectangle2D bounds;

	public Rectangle2D getBounds() { return (Rectangle2D)bounds.clone(); }

	public HSBRectanglePaint(final float hue, final float saturation, final float brightness, final Rectangle2D bounds) {
		// The defaults are no web-safe colors and no RYB hue mapping.
		this(hue, saturation, brightness, bounds, false, false);
	}

	public HSBRectanglePaint(final float hue, final float saturation, final float brightness, final Rectangle2D bounds, final boolean useWebSafe, final boolean useRYB) {
		checkParam(hue, "hue");
		checkParam(saturation, "saturation");
		checkParam(brightness, "brightness");

		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
		this.bounds = (Rectangle2D)bounds.clone();

		this.useWebSafe = useWebSafe;
		this.useRYB = useRYB;
	}

	private void checkParam(final float f, final String name) {
		boolean error = false;
		if (f>1f) error = true;
		// Accepts values up to one that are non-negative or exactly a direction constant. For
		// example, -3 passes as TOP_TO_BOTTOM, while -5 throws.
		if (f<0f && f!=TOP_TO_BOTTOM && f!=BOTTOM_TO_TOP && f!=LEFT_TO_RIGHT && f!=RIGHT_TO_LEFT) error = true;

		if (error)
			throw new IllegalArgumentException("Illegal " + name + " value: " + f + ".  This value should be between zero and one, or it should be one of the special constants LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, or BOTTOM_TO_TOP.");
	}

	AffineTransform lastUsedTransform = null;
	HSBRectanglePaintContext lastContext = null;

	@Override
	public PaintContext createContext(
			final ColorModel cm,
			final Rectangle r,
			final Rectangle2D r2d,
			final AffineTransform xform,
			final RenderingHints hints) {
		try {
			// The cache works like the one in the circle paint: a new context is built only when
			// the transform differs from the copy taken last time.
			if (lastContext==null || !lastUsedTransform.equals(xform)) {
				lastUsedTransform = new AffineTransform(xform);
				lastContext = new HSBRectanglePaintContext(hue, saturation, brightness, bounds, this.useWebSafe, xform, useRYB);
			}
			return lastContext;
		} catch (final NoninvertibleTransformException e) {
			throw new IllegalArgumentException("transform should be invertible: "+xform.toString());
		}
	}

	@Override
	public int getTransparency() { return Transparency.OPAQUE; }

	public boolean contains(final Point p) {
		return bounds.contains(p);
	}

	public Color getColor(final Point p) {
		final float[] f = getHSB(p);
		if (f==null) return null;
		return new Color(Color.HSBtoRGB(f[0], f[1], f[2]));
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
	 * A point outside the bounds is clamped into them. With an x of 10 and a width of 100, x=5
	 * becomes 11 and x=200 becomes 109. The y axis is handled the same way.
	 */
	public Point getClosestPointTo(final Point p) {
		if (contains(p)) return p;

		Point result = null;
		int x = p.x;
		int y = p.y;

		if (x<bounds.getX())
			x = (int)(bounds.getX()+1.0);
		else if (x>bounds.getX()+bounds.getWidth()-1.0)
			x = (int)(bounds.getX()+bounds.getWidth()-1.0);

		if (y<bounds.getY())
			y = (int)(bounds.getY()+1.0);
		else if (y>bounds.getY()+bounds.getHeight()-1.0)
			y = (int)(bounds.getY()+bounds.getHeight()-1.0);

		result = new Point(x, y);

		return result;
	}

	public float[] getHSB(final Point p) {
		if (!contains(p)) return null;

		// Position is normalized so that the left or top edge is 0. With bounds (10,20,100,50),
		// the point (60,45) gives x=0.5 and y=0.5.
		final float x = (float)((p.x-bounds.getX())/bounds.getWidth());
		final float y = (float)((p.y-bounds.getY())/bounds.getHeight());

		final float[] f = new float[3];
		// Only hue goes through the RYB conversion, and the RIGHT_TO_LEFT and BOTTOM_TO_TOP modes
		// reverse the axis.
		if (hue==HSBRectanglePaint.RIGHT_TO_LEFT) {
			f[0] = 1-x;
			if (useRYB) f[0] = MiscAWT.RGBtoRYB(f[0]);
		}
		else if (hue==HSBRectanglePaint.LEFT_TO_RIGHT) {
			f[0] = x;
			if (useRYB) f[0] = MiscAWT.RGBtoRYB(f[0]);
		}
		else if (hue==HSBRectanglePaint.TOP_TO_BOTTOM) {
			f[0] = y;
			if (useRYB) f[0] = MiscAWT.RGBtoRYB(f[0]);
		}
		else if (hue==HSBRectanglePaint.BOTTOM_TO_TOP) {
			f[0] = 1f-y;
			if (useRYB) f[0] = MiscAWT.RGBtoRYB(f[0]);
		}
		else f[0] = hue;

		if (saturation==HSBRectanglePaint.RIGHT_TO_LEFT) f[1] = 1-x;
		else if (saturation==HSBRectanglePaint.LEFT_TO_RIGHT) f[1] = x;
		else if (saturation==HSBRectanglePaint.TOP_TO_BOTTOM) f[1] = y;
		else if (saturation==HSBRectanglePaint.BOTTOM_TO_TOP) f[1] = 1f-y;
		else f[1] = saturation;

		if (brightness==HSBRectanglePaint.RIGHT_TO_LEFT) f[2] = 1-x;
		else if (brightness==HSBRectanglePaint.LEFT_TO_RIGHT) f[2] = x;
		else if (brightness==HSBRectanglePaint.TOP_TO_BOTTOM) f[2] = y;
		else if (brightness==HSBRectanglePaint.BOTTOM_TO_TOP) f[2] = 1f-y;
		else f[2] = brightness;

		return f;
	}

	public Point getPoint(final Color c) {
		final float f[] = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		return getPoint(f[0], f[1], f[2], true);
	}

	/**
	 * This is the inverse of getHSB. RGB input is first turned into a Color and then into HSB
	 * values. When several components set the same axis, the later component overwrites the
	 * earlier one.
	 */
	public Point getPoint(float c1, float c2, float c3, final boolean componentsAreHSB) {
		if (!componentsAreHSB) {
			return getPoint(new Color(c1, c2, c3));
		}

		final float[] f = new float[]{ c1, c2, c3 };
		// -1 marks an axis that no component has set yet.
		float x = -1f;
		float y = -1f;

		// This reverses the RYB mapping that getHSB applies to hue.
		if (useRYB)
			f[0] = MiscAWT.RYBtoRGB(f[0]);

		if (hue==HSBRectanglePaint.RIGHT_TO_LEFT)
			x = 1f - f[0];
		else if (hue==HSBRectanglePaint.LEFT_TO_RIGHT)
			x = f[0];
		else if (hue==HSBRectanglePaint.TOP_TO_BOTTOM)
			y = f[0];
		else if (hue==HSBRectanglePaint.BOTTOM_TO_TOP)
			y = 1f - f[0];

		if (saturation==HSBRectanglePaint.RIGHT_TO_LEFT)
			x = 1f - f[1];
		else if (saturation==HSBRectanglePaint.LEFT_TO_RIGHT)
			x = f[1];
		else if (saturation==HSBRectanglePaint.TOP_TO_BOTTOM)
			y = f[1];
		else if (saturation==HSBRectanglePaint.BOTTOM_TO_TOP)
			y = 1f - f[1];

		if (brightness==HSBRectanglePaint.RIGHT_TO_LEFT)
			x = 1f - f[2];
		else if (brightness==HSBRectanglePaint.LEFT_TO_RIGHT)
			x = f[2];
		else if (brightness==HSBRectanglePaint.TOP_TO_BOTTOM)
			y = f[2];
		else if (brightness==HSBRectanglePaint.BOTTOM_TO_TOP)
			y = 1f - f[2];

		// Both axes must be driven by some component, or no point can be located.
		if (x==-1f)
			throw new IllegalStateException("The method getPoint() does not work unless at least one of the "
					+ "HSB properties is RIGHT_TO_LEFT or LEFT_TO_RIGHT.");
		if (y==-1f)
			throw new IllegalStateException("The method getPoint() does not work unless at least one of the "
					+ "HSB properties is TOP_TO_BOTTOM or BOTTOM_TO_TOP.");

		// The normalized values are scaled back into the bounds and rounded. For example, x=0.5
		// with an x of 10 and a width of 100 gives 60.
		return new Point(
				(int)(x*bounds.getWidth()+bounds.getX()+0.5),
				(int)(y*bounds.getHeight()+bounds.getY()+0.5)
		);
	}
}
