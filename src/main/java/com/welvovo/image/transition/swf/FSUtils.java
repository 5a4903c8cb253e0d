package com.welvovo.image.transition.swf;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSCurve;
import com.flagstone.transform.FSLine;
import com.flagstone.transform.FSShape;
import com.flagstone.transform.FSShapeStyle;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Converts Java 2D colors, transforms and shapes into their Flash movie forms. Coordinates are
 * taken over in the movie's units as they stand (the exporter sizes the movie in the same units
 * as the instructions), rounded to whole units.
 */
public class FSUtils {

    /** a style value that leaves the style as it was */
    private static final int UNCHANGED = Integer.MIN_VALUE;

    /**
     * The alpha is carried over along with the color.
     */
    public static FSColor createFSColor(Color c) {
        return new FSColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    /**
     * The movie form of the transform; null gives the identity.
     */
    public static FSCoordTransform createFSCoordTransform(AffineTransform t) {
        if (t == null) {
            return new FSCoordTransform();
        }
        // The rows are the usual 2D affine matrix with the translation in the third column and a
        // fixed bottom row.
        return new FSCoordTransform(new float[][] {
                {(float)t.getScaleX(), (float)t.getShearX(), (float)t.getTranslateX()},
                {(float)t.getShearY(), (float)t.getScaleY(), (float)t.getTranslateY()},
                {0, 0, 1}});
    }

    /**
     * The Java 2D form of the transform; null gives the identity.
     */
    public static AffineTransform createAffineTransform(FSCoordTransform t) {
        if (t == null) {
            return new AffineTransform();
        }
        float[][] m = t.getMatrix();
        // AffineTransform's constructor takes the matrix column by column: scaleX, shearY, shearX,
        // scaleY, translateX, translateY.
        return new AffineTransform(m[0][0], m[1][0], m[0][1], m[1][1], m[0][2], m[1][2]);
    }

    /**
     * The bounds of the shape, widened to whole units.
     */
    public static FSBounds getBounds(Shape s) {
        // Minimums round down and maximums round up, so the bounds always hold the shape: 2.3 to
        // 7.6 becomes 2 to 8.
        Rectangle2D r = s.getBounds2D();
        return new FSBounds((int)Math.floor(r.getMinX()), (int)Math.floor(r.getMinY()),
                (int)Math.ceil(r.getMaxX()), (int)Math.ceil(r.getMaxY()));
    }

    /**
     * The outline of the shape as movie shape records: the first subpath selects fill style 1
     * and line style 1; lines stay lines, quadratic curves stay curves and cubic curves become
     * four quadratic curves each. Every subpath is closed.
     */
    public static FSShape createFSShape(Shape s) {
        ArrayList records = new ArrayList();
        PathIterator i = s.getPathIterator(null);
        double[] c = new double[6];
        // the pen's position in whole units, so rounding doesn't add up along the path
        int[] pen = new int[2];
        // x and y keep the unrounded current point, which a cubic needs as its first point.
        double startX = 0, startY = 0, x = 0, y = 0;
        boolean first = true, open = false;
        for (; !i.isDone(); i.next()) {
            switch (i.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    // When a new subpath begins while the last one is still open, that one is
                    // first closed back to its start.
                    if (open) {
                        line(records, pen, startX, startY);
                    }
                    pen[0] = round(c[0]);
                    pen[1] = round(c[1]);
                    // Only the first subpath picks styles; later ones keep them and just move the
                    // pen.
                    records.add(first ? new FSShapeStyle(1, 1, 0, pen[0], pen[1])
                            : new FSShapeStyle(UNCHANGED, UNCHANGED, UNCHANGED, pen[0], pen[1]));
                    first = false;
                    startX = x = c[0];
                    startY = y = c[1];
                    open = true;
                    break;
                case PathIterator.SEG_LINETO:
                    line(records, pen, c[0], c[1]);
                    x = c[0];
                    y = c[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    curve(records, pen, c[0], c[1], c[2], c[3]);
                    x = c[2];
                    y = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    // Two splits give four quadratic pieces per cubic.
                    cubic(records, pen, x, y, c[0], c[1], c[2], c[3], c[4], c[5], 2);
                    x = c[4];
                    y = c[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    line(records, pen, startX, startY);
                    // A segment after a close starts from the subpath's start, as PathIterator
                    // defines it.
                    x = startX;
                    y = startY;
                    open = false;
                    break;
            }
        }
        // The last subpath is closed even when the path didn't close it.
        if (open) {
            line(records, pen, startX, startY);
        }
        return new FSShape(records);
    }

    private static int round(double d) {
        return (int)Math.round(d);
    }

    private static void line(ArrayList records, int[] pen, double x, double y) {
        // Each endpoint is rounded on its own and the record holds the difference, so the error
        // never exceeds half a unit. For example, three steps of 0.4 give 0, 0 and 1 rather than
        // three zeros. Zero-length lines are left out.
        int dx = round(x) - pen[0], dy = round(y) - pen[1];
        if (dx != 0 || dy != 0) {
            records.add(new FSLine(dx, dy));
            pen[0] += dx;
            pen[1] += dy;
        }
    }

    private static void curve(ArrayList records, int[] pen, double cx, double cy, double ax, double ay) {
        int controlX = round(cx), controlY = round(cy), anchorX = round(ax), anchorY = round(ay);
        // The control is stored relative to the pen, and the anchor relative to the control.
        records.add(new FSCurve(controlX - pen[0], controlY - pen[1], anchorX - controlX,
                anchorY - controlY));
        pen[0] = anchorX;
        pen[1] = anchorY;
    }

    /**
     * Splits the cubic curve in halves the given number of times and draws each piece as the
     * quadratic curve that best matches it.
     */
    private static void cubic(ArrayList records, int[] pen, double x0, double y0, double x1,
            double y1, double x2, double y2, double x3, double y3, int splits) {
        if (splits > 0) {
            // This is one de Casteljau split at t = 0.5. m is the curve's own midpoint, shared by
            // both halves.
            double ax = (x0 + x1) / 2, ay = (y0 + y1) / 2, bx = (x1 + x2) / 2, by = (y1 + y2) / 2;
            double cx = (x2 + x3) / 2, cy = (y2 + y3) / 2;
            double abx = (ax + bx) / 2, aby = (ay + by) / 2, bcx = (bx + cx) / 2, bcy = (by + cy) / 2;
            double mx = (abx + bcx) / 2, my = (aby + bcy) / 2;
            cubic(records, pen, x0, y0, ax, ay, abx, aby, mx, my, splits - 1);
            cubic(records, pen, mx, my, bcx, bcy, cx, cy, x3, y3, splits - 1);
            return;
        }
        // This control makes the quadratic pass through the cubic's midpoint: both give (P0 + 3P1
        // + 3P2 + P3) / 8 at t = 0.5.
        curve(records, pen, (3 * (x1 + x2) - x0 - x3) / 4, (3 * (y1 + y2) - y0 - y3) / 4, x3, y3);
    }
}
