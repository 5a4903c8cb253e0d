package com.t4l.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Clips shapes to a rectangle without building an <code>Area</code>. Closed
 * subpaths are clipped as polygons, so they stay closed along the rectangle's
 * edges; open subpaths are clipped as lines. Curves are flattened first.
 */
public class Clipper {
	/** How far a flattened curve may stray from the real curve. */
	static final double FLATNESS = 0.01;

	/**
	 * @return the part of s inside r; an empty path if nothing is inside.
	 */
	public static GeneralPath clipToRect(Shape s, Rectangle2D r) {
		// The three-argument form returns null when nothing is inside; this form turns that into
		// an empty path.
		GeneralPath p = clipToRect(s, null, r);
		return (p == null) ? new GeneralPath() : p;
	}

	/**
	 * @param t an optional transform applied to s before it is clipped.
	 * @return the part of the transformed s inside r, or null if nothing is
	 *         inside.
	 */
	public static GeneralPath clipToRect(Shape s, AffineTransform t, Rectangle2D r) {
		// The bounds tested are those of the transformed shape, since r is in the transformed
		// space.
		Rectangle2D bounds = (t == null) ? s.getBounds2D() : t.createTransformedShape(s).getBounds2D();
		PathIterator whole = s.getPathIterator(t);
		GeneralPath dest = new GeneralPath(whole.getWindingRule());
		// A shape wholly inside r is copied as it is, so its curves are not flattened.
		if (r.contains(bounds)) {
			dest.append(whole, false);
			return dest;
		}
		// Rectangle2D.intersects is false for empty rectangles, so zero-width or zero-height
		// bounds, such as those of a horizontal line, go on to segment clipping instead of
		// returning null.
		if (!r.intersects(bounds) && !(bounds.getWidth() == 0 || bounds.getHeight() == 0)) {
			return null;
		}

		// Once flattened, the iterator gives only MOVETO, LINETO and CLOSE segments.
		PathIterator i = s.getPathIterator(t, FLATNESS);
		List<double[]> subpath = new ArrayList<double[]>();
		double[] coords = new double[6];
		boolean empty = true;
		while (!i.isDone()) {
			int type = i.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				// A move ends the open subpath before it, which is clipped as a polyline.
				empty &= !clipOpen(subpath, r, dest);
				subpath.clear();
				subpath.add(new double[] { coords[0], coords[1] });
			} else if (type == PathIterator.SEG_LINETO) {
				subpath.add(new double[] { coords[0], coords[1] });
			} else if (type == PathIterator.SEG_CLOSE) {
				// The closing edge needs no extra point: clipEdge pairs the last point with the
				// first.
				empty &= !clipClosed(subpath, r, dest);
				double[] start = subpath.isEmpty() ? null : subpath.get(0);
				subpath.clear();
				// a segment after a close starts where the closed subpath started
				if (start != null)
					subpath.add(start);
			}
			i.next();
		}
		empty &= !clipOpen(subpath, r, dest);
		// Null only when no subpath left anything inside r.
		return empty ? null : dest;
	}

	/** Clips a polygon (Sutherland-Hodgman); returns true if anything was added to dest. */
	private static boolean clipClosed(List<double[]> polygon, Rectangle2D r, GeneralPath dest) {
		// Fewer than two points enclose nothing, so nothing is added.
		if (polygon.size() < 2)
			return false;
		List<double[]> p = polygon;
		// Edges 0 to 3 are min x, max x, min y and max y; an empty result after any edge means
		// nothing is inside.
		for (int edge = 0; edge < 4; edge++) {
			p = clipEdge(p, edge, r);
			if (p.isEmpty())
				return false;
		}
		// GeneralPath stores floats, so the coordinates are narrowed here.
		dest.moveTo((float) p.get(0)[0], (float) p.get(0)[1]);
		for (int k = 1; k < p.size(); k++) {
			dest.lineTo((float) p.get(k)[0], (float) p.get(k)[1]);
		}
		dest.closePath();
		return true;
	}

	private static boolean inside(double[] pt, int edge, Rectangle2D r) {
		switch (edge) {
		case 0:
			return pt[0] >= r.getMinX();
		case 1:
			return pt[0] <= r.getMaxX();
		case 2:
			return pt[1] >= r.getMinY();
		default:
			return pt[1] <= r.getMaxY();
		}
	}

	/** The point where the line a-b crosses the edge. */
	private static double[] cross(double[] a, double[] b, int edge, Rectangle2D r) {
		// Only called when a and b lie on opposite sides of the edge, so the divisor is never
		// zero.
		if (edge < 2) {
			double x = (edge == 0) ? r.getMinX() : r.getMaxX();
			double f = (x - a[0]) / (b[0] - a[0]);
			return new double[] { x, a[1] + f * (b[1] - a[1]) };
		}
		double y = (edge == 2) ? r.getMinY() : r.getMaxY();
		double f = (y - a[1]) / (b[1] - a[1]);
		return new double[] { a[0] + f * (b[0] - a[0]), y };
	}

	private static List<double[]> clipEdge(List<double[]> in, int edge, Rectangle2D r) {
		List<double[]> out = new ArrayList<double[]>();
		// Starting from the last point makes the edge from the last point back to the first be
		// clipped too.
		double[] prev = in.get(in.size() - 1);
		boolean prevInside = inside(prev, edge, r);
		for (double[] cur : in) {
			boolean curInside = inside(cur, edge, r);
			// In to in keeps cur; out to in adds the crossing, then cur; in to out adds only the
			// crossing; out to out adds nothing.
			if (curInside) {
				if (!prevInside)
					out.add(cross(prev, cur, edge, r));
				out.add(cur);
			} else if (prevInside) {
				out.add(cross(prev, cur, edge, r));
			}
			prev = cur;
			prevInside = curInside;
		}
		return out;
	}

	/** Clips a polyline (Liang-Barsky per segment); returns true if anything was added to dest. */
	private static boolean clipOpen(List<double[]> line, Rectangle2D r, GeneralPath dest) {
		boolean added = false;
		double[] last = null;
		for (int k = 1; k < line.size(); k++) {
			double[] a = line.get(k - 1);
			double[] b = line.get(k);
			double dx = b[0] - a[0], dy = b[1] - a[1];
			double t0 = 0, t1 = 1;
			// For each edge, p is the step across it and q the distance inside it; t0 and t1 trim
			// the segment a + t(b - a).
			double[] p = { -dx, dx, -dy, dy };
			double[] q = { a[0] - r.getMinX(), r.getMaxX() - a[0], a[1] - r.getMinY(), r.getMaxY() - a[1] };
			boolean visible = true;
			for (int e = 0; e < 4 && visible; e++) {
				// A segment parallel to an edge is visible only if it lies on the inside of that
				// edge.
				if (p[e] == 0) {
					visible = q[e] >= 0;
				} else {
					// With a = (-5, 0), b = (5, 0) and r from 0 to 10 on both axes, the min-x edge
					// gives f = -5 / -10 = 0.5, so t0 = 0.5 and the visible part runs from (0, 0)
					// to (5, 0).
					double f = q[e] / p[e];
					if (p[e] < 0) {
						if (f > t1)
							visible = false;
						else if (f > t0)
							t0 = f;
					} else {
						if (f < t0)
							visible = false;
						else if (f < t1)
							t1 = f;
					}
				}
			}
			if (!visible)
				continue;
			double x0 = a[0] + t0 * dx, y0 = a[1] + t0 * dy;
			double x1 = a[0] + t1 * dx, y1 = a[1] + t1 * dy;
			// A segment that starts where the last one ended continues the same polyline;
			// otherwise a move starts a new one.
			if (last == null || last[0] != x0 || last[1] != y0)
				dest.moveTo((float) x0, (float) y0);
			dest.lineTo((float) x1, (float) y1);
			last = new double[] { x1, y1 };
			added = true;
		}
		return added;
	}
}
