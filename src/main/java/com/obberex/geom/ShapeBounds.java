package com.obberex.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Measures the tight bounds of a shape: the bounds of its points, with
 * curves flattened, where <code>Shape.getBounds2D()</code> may include a
 * curve's control points.
 */
public class ShapeBounds {
	static final double FLATNESS = 0.01;

	/** @return the tight bounds of s; an empty rectangle if s has no points. */
	public static Rectangle2D getBounds(Shape s) {
		// Starting min at MAX_VALUE and max at -MAX_VALUE keeps minX > maxX until a point is seen,
		// which is how an empty path is recognised below.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		double[] coords = new double[6];
		for (PathIterator i = s.getPathIterator(null, FLATNESS); !i.isDone(); i.next()) {
			// SEG_CLOSE carries no point; with a flatness given, every other segment is a move or
			// line whose point is in coords[0] and coords[1].
			if (i.currentSegment(coords) == PathIterator.SEG_CLOSE)
				continue;
			minX = Math.min(minX, coords[0]);
			minY = Math.min(minY, coords[1]);
			maxX = Math.max(maxX, coords[0]);
			maxY = Math.max(maxY, coords[1]);
		}
		if (minX > maxX)
			return new Rectangle2D.Double();
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}
}
