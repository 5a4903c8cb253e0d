/*
 * Stand-in for com.sun.glf.goodies.RadialGradientPaintExt of the GLF "goodies" library (not served
 * by any registry). A gradient of several colors from the center of a rectangle (the first color)
 * out to the ellipse that fits in it (the last color); the painting is handed on to the JDK's
 * java.awt.RadialGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

public class RadialGradientPaintExt implements Paint, Serializable {
    private static final long serialVersionUID = 1L;

    private final double x, y, w, h;
    private final Color[] colors;
    private final float[] intervals;
    private final AffineTransform transform;
    private transient Paint paint;

    public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals) {
        this(bounds, colors, intervals, null);
    }

    /**
     * @param intervals the relative lengths of the colors.length - 1 steps between the colors
     * @param transform the transform of the gradient's space, or null for the identity
     */
    public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals, AffineTransform transform) {
        this.x = bounds.getX();
        this.y = bounds.getY();
        this.w = bounds.getWidth();
        this.h = bounds.getHeight();
        this.intervals = Gradients.normalize(intervals, colors);
        this.colors = colors.clone();
        this.transform = transform == null ? new AffineTransform() : new AffineTransform(transform);
    }

    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(x, y, w, h);
    }

    public Color[] getColors() {
        return colors.clone();
    }

    public float[] getIntervals() {
        return intervals.clone();
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        if (paint == null)
            paint = Gradients.radial(x, y, w, h, Gradients.fractions(intervals), colors, transform);
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return Gradients.transparency(colors);
    }

    public String toString() {
        return "RadialGradientPaintExt[ bounds=" + getBounds() + " transform=" + transform + "]";
    }
}
