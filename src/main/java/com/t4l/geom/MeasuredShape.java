package com.t4l.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Measures the length of a shape's outline, so points can be found at a
 * given distance along it. Curves are flattened, and a closed subpath
 * includes its closing line. It is serialized with the animation sequence that holds it.
 */
public class MeasuredShape implements Serializable {
	private static final long serialVersionUID = 1L;

	static final double FLATNESS = 0.05;

	/** The flattened outline: x, y and the distance from the start at each point. */
	private final List<double[]> points = new ArrayList<double[]>();
	private final double originalDistance;
	/**
	 * The start of the first subpath; both stay 0 for a shape with no segments.
	 */
	private double moveToX, moveToY;

	public MeasuredShape(Shape s) {
		double[] coords = new double[6];
		double distance = 0;
		double lastX = 0, lastY = 0, startX = 0, startY = 0;
		boolean first = true;
		// Each stored point is {x, y, distance from the start}; only the first move adds a point,
		// and later moves add none.
		for (PathIterator i = s.getPathIterator(null, FLATNESS); !i.isDone(); i.next()) {
			int type = i.currentSegment(coords);
			double x, y;
			if (type == PathIterator.SEG_MOVETO) {
				startX = coords[0];
				startY = coords[1];
				if (first) {
					moveToX = startX;
					moveToY = startY;
					points.add(new double[] { startX, startY, 0 });
					first = false;
				}
				// a jump to a new subpath adds no distance
				lastX = startX;
				lastY = startY;
				continue;
			} else if (type == PathIterator.SEG_CLOSE) {
				// A close runs back to the start of its subpath, and that line counts toward the
				// length.
				x = startX;
				y = startY;
			} else {
				x = coords[0];
				y = coords[1];
			}
			distance += Point2D.distance(lastX, lastY, x, y);
			points.add(new double[] { x, y, distance });
			lastX = x;
			lastY = y;
		}
		originalDistance = distance;
	}

	/** @return the length of the outline. */
	public double getDistance() {
		// The last point holds the running total; with no points the length is 0.
		return points.isEmpty() ? 0 : points.get(points.size() - 1)[2];
	}

	/** @return the length of the outline as it was measured when this object was made. */
	public double getOriginalDistance() {
		return originalDistance;
	}

	public double getMoveToX() {
		return moveToX;
	}

	public double getMoveToY() {
		return moveToY;
	}

	/**
	 * Finds the point at a distance along the outline; distances past either
	 * end give the end points.
	 * 
	 * @return dest, or a new point if dest is null.
	 */
	public Point2D getPoint(double distance, Point2D dest) {
		if (dest == null)
			dest = new Point2D.Double();
		if (points.isEmpty())
			return dest;
		double[] prev = points.get(0);
		// Distances at or below 0 give the first point; distances past the end fall through to the
		// last.
		if (distance <= 0) {
			dest.setLocation(prev[0], prev[1]);
			return dest;
		}
		for (int k = 1; k < points.size(); k++) {
			double[] p = points.get(k);
			// With points (0, 0, 0), (10, 0, 10) and (10, 10, 20), a distance of 15 gives f = (15
			// - 10) / 10 = 0.5, so the point is (10, 5).
			if (distance <= p[2]) {
				double length = p[2] - prev[2];
				// A step of zero length, such as a close at its own start point, gives f = 0
				// instead of dividing by zero.
				double f = (length == 0) ? 0 : (distance - prev[2]) / length;
				dest.setLocation(prev[0] + f * (p[0] - prev[0]), prev[1] + f * (p[1] - prev[1]));
				return dest;
			}
			prev = p;
		}
		dest.setLocation(prev[0], prev[1]);
		return dest;
	}
}
