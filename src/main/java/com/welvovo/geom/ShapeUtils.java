/*
 * Computes the bounding box of a shape by walking the raw points of its path, curve control points
 * included, and throws EmptyPathException when the path yields none.
 */
package com.welvovo.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Geometry helpers for shapes.
 */
public class ShapeUtils {

    /**
     * The bounds of every point of the shape's path, control points included.
     *
     * @throws EmptyPathException if the path holds no points.
     */
    public static Rectangle2D getBounds(Shape shape) throws EmptyPathException {
        PathIterator i = shape.getPathIterator(null);
        double[] c = new double[6];
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        // Every real point replaces these start values; -Double.MAX_VALUE is used because
        // Double.MIN_VALUE is the smallest positive double, not the lowest value.
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean any = false;
        for (; !i.isDone(); i.next()) {
            int type = i.currentSegment(c);
            // The number of coordinate pairs the segment wrote into c: three for a cubic, two for
            // a quadratic, none for a close and one for a move or line.
            int points = type == PathIterator.SEG_CUBICTO ? 3
                    : type == PathIterator.SEG_QUADTO ? 2
                    : type == PathIterator.SEG_CLOSE ? 0 : 1;
            for (int k = 0; k < points; k++) {
                any = true;
                minX = Math.min(minX, c[2 * k]);
                maxX = Math.max(maxX, c[2 * k]);
                minY = Math.min(minY, c[2 * k + 1]);
                maxY = Math.max(maxY, c[2 * k + 1]);
            }
        }
        // Without this check an empty path would return the start values as a rectangle with
        // negative size.
        if (!any) {
            throw new EmptyPathException();
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }
}
