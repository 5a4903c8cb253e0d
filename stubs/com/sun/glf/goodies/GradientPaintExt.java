/*
 * Stand-in for com.sun.glf.goodies.GradientPaintExt of the GLF "goodies" library (not served by
 * any registry). A linear gradient of several colors between two points; the painting is handed
 * on to the JDK's java.awt.LinearGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

public class GradientPaintExt implements Paint, Serializable {
    private static final long serialVersionUID = 1L;

    private final double x1, y1, x2, y2;
    private final float[] intervals;
    private final Color[] colors;
    private final boolean cyclic;
    private final AffineTransform transform;
    private transient Paint paint;

    public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors) {
        this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, false, null);
    }

    public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors,
            AffineTransform transform) {
        this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, false, transform);
    }

    public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors,
            boolean cyclic, AffineTransform transform) {
        this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, cyclic, transform);
    }

    public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors) {
        this(start, end, intervals, colors, false, null);
    }

    public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic) {
        this(start, end, intervals, colors, cyclic, null);
    }

    public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors,
            AffineTransform transform) {
        this(start, end, intervals, colors, false, transform);
    }

    /**
     * @param intervals the relative lengths of the colors.length - 1 steps between the colors
     * @param cyclic whether the gradient runs back and forth beyond its two points
     * @param transform the transform of the gradient's space, or null for the identity
     */
    public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic,
            AffineTransform transform) {
        this.x1 = start.getX();
        this.y1 = start.getY();
        this.x2 = end.getX();
        this.y2 = end.getY();
        this.intervals = Gradients.normalize(intervals, colors);
        this.colors = colors.clone();
        this.cyclic = cyclic;
        this.transform = transform == null ? new AffineTransform() : new AffineTransform(transform);
    }

    public Point2D getStart() {
        return new Point2D.Double(x1, y1);
    }

    public Point2D getEnd() {
        return new Point2D.Double(x2, y2);
    }

    public float[] getIntervals() {
        return intervals.clone();
    }

    public Color[] getColors() {
        return colors.clone();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        if (paint == null) {
            Point2D end = new Point2D.Double(x2, y2);
            // The JDK paint needs two distinct points; coinciding ones are kept apart by a hair.
            if (x1 == x2 && y1 == y2)
                end.setLocation(x2 + 1e-3, y2);
            paint = new LinearGradientPaint(new Point2D.Double(x1, y1), end, Gradients.fractions(intervals),
                    colors, cyclic ? MultipleGradientPaint.CycleMethod.REFLECT
                            : MultipleGradientPaint.CycleMethod.NO_CYCLE,
                    MultipleGradientPaint.ColorSpaceType.SRGB, transform);
        }
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return Gradients.transparency(colors);
    }

    public String toString() {
        return "GradientPaintExt[ start=" + getStart() + " end=" + getEnd() + " cyclic=" + cyclic + "]";
    }
}
