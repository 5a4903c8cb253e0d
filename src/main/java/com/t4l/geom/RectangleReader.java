package com.t4l.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Tells whether a shape is an axis-aligned rectangle, so callers can use the
 * cheaper rectangle operations instead of <code>Area</code>s.
 */
public class RectangleReader {

	/** @return true if s outlines an axis-aligned rectangle. */
	public static boolean isRectangle(Shape s) {
		return convert(s) != null;
	}

	/** @return the rectangle that s outlines, or null if s is null or no axis-aligned rectangle. */
	public static Rectangle2D convert(Shape s) {
		return convert(s, null);
	}

	/**
	 * @param t an optional transform applied to s first.
	 * @return the rectangle that the transformed s outlines, or null if it is
	 *         no axis-aligned rectangle.
	 */
	public static Rectangle2D convert(Shape s, AffineTransform t) {
		if (s == null)
			return null;
		// With no shear, scaling and moving keep a Rectangle2D axis-aligned; getBounds2D puts the
		// corners back in order after a negative scale.
		if (s instanceof Rectangle2D && (t == null || (t.getShearX() == 0 && t.getShearY() == 0))) {
			Rectangle2D r = (Rectangle2D) s;
			if (t == null)
				return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			return t.createTransformedShape(r).getBounds2D();
		}
		// Room for four corners plus a closing point that repeats the first.
		double[] xs = new double[5];
		double[] ys = new double[5];
		int n = 0;
		double[] coords = new double[6];
		PathIterator i = s.getPathIterator(t);
		boolean closed = false;
		while (!i.isDone()) {
			int type = i.currentSegment(coords);
			// Any segment after a close belongs to a second subpath.
			if (closed)
				return null; // more than one subpath
			if (type == PathIterator.SEG_MOVETO) {
				if (n > 0)
					return null;
			} else if (type == PathIterator.SEG_CLOSE) {
				closed = true;
				i.next();
				continue;
			} else if (type != PathIterator.SEG_LINETO || n == 0) {
				return null;
			}
			// skip points that repeat the previous one
			if (n == 0 || xs[n - 1] != coords[0] || ys[n - 1] != coords[1]) {
				if (n == 5)
					return null;
				xs[n] = coords[0];
				ys[n] = coords[1];
				n++;
			}
			i.next();
		}
		// A fifth point must repeat the first and is dropped, so four corners pass whether or not
		// the path is closed.
		if (n == 5) {
			if (xs[4] != xs[0] || ys[4] != ys[0])
				return null;
			n = 4;
		}
		if (n != 4)
			return null;
		// the sides must alternate between horizontal and vertical
		boolean firstHorizontal = ys[0] == ys[1];
		for (int k = 0; k < 4; k++) {
			int next = (k + 1) % 4;
			boolean horizontal = (k % 2 == 0) == firstHorizontal;
			if (horizontal ? ys[k] != ys[next] : xs[k] != xs[next])
				return null;
		}
		Rectangle2D r = new Rectangle2D.Double();
		// Corners 0 and 2 are opposite, and setFrameFromDiagonal orders them, so the winding does
		// not matter.
		r.setFrameFromDiagonal(xs[0], ys[0], xs[2], ys[2]);
		return r;
	}
}
