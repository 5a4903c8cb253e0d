/*
 * Part of the stand-in for the GLF "goodies" gradient paints: turns their intervals (relative
 * lengths of the steps between colors) into the JDK gradients' fractions.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

class Gradients {
    private Gradients() {
    }

    /** Checks the intervals against the colors and scales them to sum to 1: {1, 3} gives {0.25, 0.75}. */
    static float[] normalize(float[] intervals, Color[] colors) {
        if (colors.length < 2)
            throw new IllegalArgumentException("colors.length<2");
        if (colors.length != intervals.length + 1)
            throw new IllegalArgumentException("colors.length!=intervals.length+1");
        float sum = 0;
        for (float f : intervals) {
            if (f <= 0)
                throw new IllegalArgumentException("Cannot use negative or null interval: " + f);
            sum += f;
        }
        float[] r = new float[intervals.length];
        for (int i = 0; i < r.length; i++)
            r[i] = intervals[i] / sum;
        return r;
    }

    /** The positions of the colors from 0 to 1: intervals {0.25, 0.75} give {0, 0.25, 1}. */
    static float[] fractions(float[] intervals) {
        float[] f = new float[intervals.length + 1];
        for (int i = 0; i < intervals.length; i++)
            f[i + 1] = f[i] + intervals[i];
        f[f.length - 1] = 1;
        // Rounding must not let a fraction reach the next one.
        for (int i = f.length - 2; i > 0; i--)
            if (f[i] >= f[i + 1])
                f[i] = Math.nextDown(f[i + 1]);
        return f;
    }

    /**
     * A JDK radial gradient over the ellipse that fits in the rectangle (x, y, w, h): the unit
     * circle taken through the transform, then onto that ellipse.
     */
    static Paint radial(double x, double y, double w, double h, float[] fractions, Color[] colors,
            AffineTransform transform) {
        AffineTransform t = new AffineTransform(transform);
        t.translate(x + w / 2, y + h / 2);
        // An empty rectangle would give a transform that cannot be inverted.
        t.scale(Math.max(w, 1e-3) / 2, Math.max(h, 1e-3) / 2);
        return new java.awt.RadialGradientPaint(new Point2D.Double(), 1, new Point2D.Double(), fractions, colors,
                MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, t);
    }

    static int transparency(Color[] colors) {
        for (Color c : colors)
            if (c.getAlpha() != 255)
                return Transparency.TRANSLUCENT;
        return Transparency.OPAQUE;
    }
}
