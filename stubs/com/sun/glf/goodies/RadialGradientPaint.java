/*
 * Stand-in for com.sun.glf.goodies.RadialGradientPaint of the GLF "goodies" library (not served by
 * any registry). A gradient from one color at the center of a rectangle to another at the ellipse
 * that fits in it; the painting is handed on to the JDK's java.awt.RadialGradientPaint.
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

public class RadialGradientPaint implements Paint {
    private final Color[] colors;
    private final Paint paint;

    public RadialGradientPaint(Rectangle2D bounds, Color centerColor, Color boundaryColor) {
        colors = new Color[] { centerColor, boundaryColor };
        paint = Gradients.radial(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(),
                new float[] { 0, 1 }, colors, new AffineTransform());
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return Gradients.transparency(colors);
    }
}
