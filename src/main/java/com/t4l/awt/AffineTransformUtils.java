package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Static helpers to build and compare <code>AffineTransforms</code>.
 */
public class AffineTransformUtils {

	/**
	 * Creates a transform that maps one rectangle onto another: the
	 * top-left corner of <code>oldRect</code> goes to the top-left corner of
	 * <code>newRect</code>, and the sides are scaled to match.
	 */
	public static AffineTransform createTransform(Rectangle2D oldRect, Rectangle2D newRect) {
		double sx = newRect.getWidth() / oldRect.getWidth();
		double sy = newRect.getHeight() / oldRect.getHeight();
		// Steps apply to points in reverse order: to the origin, scale, then to the new corner.
		// For example, old (10,10,20,20) onto new (0,0,40,40) maps the corner (30,30) to (40,40).
		// A zero old width or height gives an infinite or NaN scale.
		AffineTransform t = AffineTransform.getTranslateInstance(newRect.getX(), newRect.getY());
		t.scale(sx, sy);
		t.translate(-oldRect.getX(), -oldRect.getY());
		return t;
	}

	/**
	 * Creates the transform that maps the three old points onto the three new
	 * points.
	 */
	public static AffineTransform createTransform(Point2D oldP1, Point2D oldP2, Point2D oldP3,
			Point2D newP1, Point2D newP2, Point2D newP3) {
		return createTransform(oldP1.getX(), oldP1.getY(), oldP2.getX(), oldP2.getY(), oldP3.getX(),
				oldP3.getY(), newP1.getX(), newP1.getY(), newP2.getX(), newP2.getY(), newP3.getX(),
				newP3.getY());
	}

	/**
	 * Creates the transform that maps the three old points (x1,y1), (x2,y2)
	 * and (x3,y3) onto the three new points (nx1,ny1), (nx2,ny2) and (nx3,ny3).
	 * 
	 * @throws IllegalArgumentException if the old points lie on one line.
	 */
	public static AffineTransform createTransform(double x1, double y1, double x2, double y2,
			double x3, double y3, double nx1, double ny1, double nx2, double ny2, double nx3,
			double ny3) {
		// each triangle is the image of the unit triangle (0,0), (1,0), (0,1)
		AffineTransform oldTriangle = new AffineTransform(x2 - x1, y2 - y1, x3 - x1, y3 - y1, x1, y1);
		AffineTransform newTriangle = new AffineTransform(nx2 - nx1, ny2 - ny1, nx3 - nx1, ny3 - ny1,
				nx1, ny1);
		try {
			// The inverse of old takes the old points to the unit triangle, and new takes that
			// triangle to the new points. The inverse exists only when the old points are not on
			// one line.
			newTriangle.concatenate(oldTriangle.createInverse());
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException("the three points lie on one line", e);
		}
		return newTriangle;
	}

	/** Scales by (sx, sy) while the given point stays in place. */
	public static AffineTransform createScaleFromPoint(Point2D fixedPoint, double sx, double sy) {
		AffineTransform t = AffineTransform.getTranslateInstance(fixedPoint.getX(), fixedPoint.getY());
		t.scale(sx, sy);
		t.translate(-fixedPoint.getX(), -fixedPoint.getY());
		return t;
	}

	/** Mirrors left to right around the vertical center line of r. */
	public static AffineTransform flipHorizontal(Rectangle2D r) {
		// Maps x to 2 * centerX - x. For example, with r from 10 to 30 (center 20), x = 10 goes to
		// 30.
		AffineTransform t = AffineTransform.getTranslateInstance(r.getCenterX() * 2, 0);
		t.scale(-1, 1);
		return t;
	}

	/** Mirrors top to bottom around the horizontal center line of r. */
	public static AffineTransform flipVertical(Rectangle2D r) {
		AffineTransform t = AffineTransform.getTranslateInstance(0, r.getCenterY() * 2);
		t.scale(1, -1);
		return t;
	}

	/**
	 * @return the angle, in radians, that the x-axis is turned by this
	 *         transform.
	 */
	public static double getRotationAngle(AffineTransform t) {
		// This is the angle of the image of (1,0). Under skew or unequal scale, the y-axis may
		// turn by another angle. A quarter turn gives shearY 1 and scaleX 0, which is pi/2.
		return Math.atan2(t.getShearY(), t.getScaleX());
	}

	/** @return true if the transform turns or skews the axes. */
	public static boolean isRotatedOrSkewed(AffineTransform t) {
		// A turn that leaves both shears exactly 0, such as scale (-1, -1), counts as not rotated.
		return t.getShearX() != 0 || t.getShearY() != 0;
	}

	/** @return true if the transform only moves, with no scale, turn or skew. */
	public static boolean isTranslation(AffineTransform t) {
		// The comparisons are exact, so a scale of 0.9999999 from rounding is not a translation.
		return t.getScaleX() == 1 && t.getScaleY() == 1 && t.getShearX() == 0
				&& t.getShearY() == 0;
	}

	/** @return the bounds of r after it is transformed. */
	public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
		// These are the bounds of the transformed shape, so a turned rectangle gives a larger box.
		return t.createTransformedShape(r).getBounds2D();
	}

	/**
	 * @return true if each of the six matrix values of a and b differ by no
	 *         more than tolerance.
	 */
	public static boolean transformsEqual(AffineTransform a, AffineTransform b, double tolerance) {
		double[] m1 = new double[6];
		double[] m2 = new double[6];
		a.getMatrix(m1);
		b.getMatrix(m2);
		for (int i = 0; i < 6; i++) {
			// One tolerance serves both scale and translation values, though their units differ.
			if (Math.abs(m1[i] - m2[i]) > tolerance)
				return false;
		}
		return true;
	}
}
