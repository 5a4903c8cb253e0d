/*
 * Paints an angular gradient. Each device pixel is mapped back through the inverse of the paint
 * transform, and its angle around the center of the bounds is found from arctangent lookup tables.
 * That angle then indexes a precomputed color ramp. The constructor builds the ramp, the inverse
 * matrix and, when enabled, a small blend table used across the seam where the angle wraps from 2π
 * to 0. getRaster first asks Closet for a cached raster, otherwise fills a pooled array through
 * fillRasterDisc and caches the result, and dispose hands the last array back to Closet.
 */
package com.t4l.awt;

import com.t4l.Closet;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

class AngularGradientPaintContext implements PaintContext {

    /**
     * Arctangent of slopes 0 to 8 in 256 even steps; entry a holds atan(a * 8 / 255).
     */
    static float[] atanLut1 = new float[256];

    /**
     * Turns a slope in [0, 8) into a fractional atanLut1 index at 31.875 entries per unit of
     * slope, so the upper neighbour read for interpolation never passes index 255.
     */
    static float atanLut1Multiplier = (atanLut1.length - 1) / 8.f;

    // 8 <= r <= 808
    static float[] atanLut2 = new float[256];

    /**
     * Turns (slope - 8) into a fractional atanLut2 index at 255 / 800 entries per unit, covering
     * slopes up to 808.
     */
    static float atanLut2Multiplier = (atanLut2.length - 1) / 800.f;

    public static final float PI = (float) Math.PI;

    public static final float TWO_PI = PI * 2;

    public static final float SQRT2 = (float) Math.sqrt(2);

    static {
        for (int a = 0; a < atanLut1.length; a++) {
            atanLut1[a] = (float) Math.atan((a / (atanLut1.length - 1.)) * 8);
        }
        for (int a = 0; a < atanLut2.length; a++) {
            atanLut2[a] = (float) Math.atan((a / (atanLut2.length - 1.)) * 800 + 8);
        }
    }

    /**
     * Opaque 24-bit RGB model with no alpha mask, chosen when every gradient color has alpha 255.
     */
    static ColorModel xrgbmodel = new DirectColorModel(24, 0x00FF0000, // Red
                                                                       // mask
            0x0000FF00, // Green mask
            0x000000FF); // Blue mask

    Point2D.Float center;

    /**
     * The six inverse-transform coefficients in AffineTransform.getMatrix order (m00, m10, m01,
     * m11, m02, m12), mapping device pixels back to user space.
     */
    double[] matrix;

    boolean antialias;

    /**
     * Color ramp indexed by angle: its gradient.length entries are spread over 2π radians.
     */
    int[] gradient;

    /**
     * 24 colors blending from the last gradient color at index 0 to the first at index 23; null
     * unless antialiasing stays on.
     */
    int[] antialiasColors;

    float heightWidthRatio;

    ColorModel model;

    float initialAngle;

    /**
     * Key and raster from the previous getRaster call, so a repeated request for the same region
     * is answered without a new fill.
     */
    GradientClosetKey lastKey;

    WritableRaster lastRaster;

    /**
     * Wraps the pixel array of the most recent raster; dispose returns that array to Closet.
     */
    DataBufferInt dataBuffer;

    /**
     * Constructor for AngularGradientPaintContext.
     */
    public AngularGradientPaintContext(
            Rectangle2D.Float bounds,
            Color[] colors,
            float[] fractions,
            AffineTransform t,
            float initialAngle,
            boolean antialias
            ) throws NoninvertibleTransformException {
        // Antialiasing only smooths the seam between the last and first colors, so it is turned
        // off when those differ by less than 10 in every channel, e.g. (200,0,0) against
        // (205,3,0).
        if (antialias) {
            Color c1 = colors[0];
            Color c2 = colors[colors.length - 1];
            if ((Math.abs(c1.getRed() - c2.getRed()) < 10) && Math.abs(c1.getGreen() - c2.getGreen()) < 10
                    && Math.abs(c1.getBlue() - c2.getBlue()) < 10 && Math.abs(c1.getAlpha() - c2.getAlpha()) < 10) {
                antialias = false;
            }
        }
        this.antialias = antialias;
        this.initialAngle = initialAngle;
        center = new Point2D.Float((float) bounds.getCenterX(), (float) bounds.getCenterY());
        this.matrix = new double[6];
        AffineTransform tInv = t.createInverse();
        tInv.getMatrix(matrix);
        int n = fractions.length;
        // Imin starts at 1, so it ends as the smallest fraction capped at 1, and each segment's
        // length is measured in multiples of it.
        float Imin = 1;
        for (int i = 0; i < n; i++) {
            Imin = Imin > fractions[i] ? fractions[i] : Imin;
        }
        int transparencyTest = 0xff000000;
        int[][] gradients = new int[n][];
        int gradientsTot = 1;
        int rgb1 = 0, rgb2 = 0;
        for (int i = 0; i < n; i++) {
            // Segment i gets 512 entries per Imin; e.g. fractions {0.25, 0.75} give 512 and 1536
            // entries. It runs from colors[i] to colors[i + 1], so colors needs at least
            // fractions.length + 1 entries.
            int nGradients = (int) ((fractions[i] / Imin) * 512);
            gradientsTot += nGradients;
            gradients[i] = new int[nGradients];
            float stepSize = 1f / nGradients;
            rgb1 = colors[i].getRGB();
            rgb2 = colors[i + 1].getRGB();
            final int a1 = (rgb1 >> 24) & 0xff;
            final int r1 = (rgb1 >> 16) & 0xff;
            final int g1 = (rgb1 >> 8) & 0xff;
            final int b1 = rgb1 & 0xff;
            final int da = ((rgb2 >> 24) & 0xff) - a1;
            final int dr = ((rgb2 >> 16) & 0xff) - r1;
            final int dg = ((rgb2 >> 8) & 0xff) - g1;
            final int db = (rgb2 & 0xff) - b1;
            // ANDing every ARGB value keeps 0xFF in the top byte only if all alphas are 255.
            transparencyTest &= rgb1;
            transparencyTest &= rgb2;
            // j stops one step short of the end color, which becomes the first entry of the next
            // segment instead.
            for (int j = 0; j < nGradients; j++) {
                int rgb = ((int) (a1 + j * da * stepSize)) << 24 | ((int) (r1 + j * dr * stepSize)) << 16
                        | ((int) (g1 + j * dg * stepSize)) << 8 | ((int) (b1 + j * db * stepSize));
                gradients[i][j] = rgb;
            }
        }
        // One slot more than the segments fill, e.g. 512 + 1536 + 1 = 2049; that last slot gets
        // the final color, which no segment's interpolation reaches.
        gradient = new int[gradientsTot];
        int curOffset = 0;
        for (int i = 0; i < n; i++) {
            System.arraycopy(gradients[i], 0, gradient, curOffset, gradients[i].length);
            curOffset += gradients[i].length;
        }
        gradient[gradient.length - 1] = colors[colors.length - 1].getRGB();

        if ((transparencyTest >>> 24) == 0xff) {
            model = xrgbmodel;
        } else {
            model = ColorModel.getRGBdefault();
        }

        if (antialias) {
            int color1 = colors[colors.length - 1].getRGB();
            int color2 = colors[0].getRGB();
            antialiasColors = new int[24];
            for (int z = 0; z < antialiasColors.length; z++) {
                // p goes from 0 to 1 in 23 steps and each channel is a rounded linear mix; writing
                // at length - 1 - z puts the first color at index 23 and the last at index 0.
                float p = (float) (z) / (antialiasColors.length - 1f);
                int da = (int) ((1 - p) * ((float) ((color2 >> 24) & 0xFF)) + p
                        * ((float) ((color1 >> 24) & 0xFF)) + 0.5);
                int dr = (int) ((1 - p) * ((float) ((color2 >> 16) & 0xFF)) + p
                        * ((float) ((color1 >> 16) & 0xFF)) + 0.5);
                int dg = (int) ((1 - p) * ((float) ((color2 >> 8) & 0xFF)) + p
                        * ((float) ((color1 >> 8) & 0xFF)) + 0.5);
                int db = (int) ((1 - p) * ((float) (color2 & 0xFF)) + p
                        * ((float) (color1 & 0xFF)) + 0.5);
                antialiasColors[antialiasColors.length - 1 - z] = (da << 24) + (dr << 16) + (dg << 8) + db;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.PaintContext#dispose()
     */
    public void dispose() {
        // Hands only the most recent pixel array back to Closet for reuse, once its raster has left
        // the cache.
        if (lastKey != null) {
            Closet.get(lastKey);
        }
        lastKey = null;
        lastRaster = null;
        if (dataBuffer != null) {
            Closet.putIntArray(dataBuffer.getData());
            dataBuffer = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() {
        dispose();
    }

    /**
     * Compares the inputs that decide pixel output element by element, so contexts built from the
     * same arguments compare equal; the color model is not compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof AngularGradientPaintContext)) {
            return false;
        }
        AngularGradientPaintContext p = (AngularGradientPaintContext) obj;
        if (antialias != p.antialias) {
            return false;
        }
        if (heightWidthRatio != p.heightWidthRatio) {
            return false;
        }
        if (initialAngle != p.initialAngle) {
            return false;
        }
        if (!center.equals(p.center)) {
            return false;
        }
        if (matrix.length != p.matrix.length) {
            return false;
        }
        for (int a = 0; a < matrix.length; a++) {
            if (matrix[a] != p.matrix[a]) {
                return false;
            }
        }
        if (gradient.length != p.gradient.length) {
            return false;
        }
        for (int a = 0; a < gradient.length; a++) {
            if (gradient[a] != p.gradient[a]) {
                return false;
            }
        }
        if ((antialiasColors == null) || (p.antialiasColors == null)) {
            if (!((antialiasColors == null) == (p.antialiasColors == null))) {
                return false;
            }
        } else {
            if (antialiasColors.length != p.antialiasColors.length) {
                return false;
            }
            for (int a = 0; a < antialiasColors.length; a++) {
                if (antialiasColors[a] != p.antialiasColors[a]) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.PaintContext#getColorModel()
     */
    public ColorModel getColorModel() {
        return model;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.PaintContext#getRaster(int, int, int, int)
     */
    public Raster getRaster(int x, int y, int w, int h) {
        // Zero or negative sizes are raised to 1, so at least a 1x1 raster is produced.
        if (w <= 0) {
            w = 1;
        }
        if (h <= 0) {
            h = 1;
        }

        GradientClosetKey key = new GradientClosetKey(x, y, w, h, this);
        // Closet may already hold a raster for an equal key from an earlier call.
        WritableRaster raster = (WritableRaster) Closet.peek(key);
        if (raster != null) {
            return raster;
        }
        if ((lastKey != null) && key.equals(lastKey)) {
            return lastRaster;
        }

        SinglePixelPackedSampleModel sm = (SinglePixelPackedSampleModel) getColorModel().createCompatibleSampleModel(
                w, h);
        // The array comes from Closet's pool instead of a fresh allocation; fillRasterDisc writes
        // w * h of its ints.
        int[] pixels = Closet.getIntArray(w * h);
        int scanlineStride = sm.getScanlineStride();
        // Padding ints after each row; a sample model built straight from w has stride w, so this
        // is 0 here.
        int adjust = scanlineStride - w;
        int off = 0;
        fillRasterDisc(pixels, off, adjust, x, y, w, h);

        dataBuffer = new DataBufferInt(pixels, w * h);
        raster = Raster.createWritableRaster(sm, dataBuffer, null);
        // The raster is cached under its key and remembered as the last result; dataBuffer is
        // replaced, so dispose returns only this newest array.
        Closet.put(key, raster);
        lastKey = key;
        lastRaster = raster;
        return raster;
    }

    /**
     * Fills h rows of w pixels starting at off and skips adjust ints after each row. The source
     * point is computed once per row and then stepped per pixel by the matrix's x column, since
     * one device pixel to the right moves the user-space point by (m00, m10).
     */
    void fillRasterDisc(
            int[] pixels,
            int off,
            int adjust,
            int x,
            int y,
            int w,
            final int h
            ) {
        int startOff = 0, j = 0;
        float srcX = 0, srcY = 0;
        final float m00 = (float) matrix[0];
        final float m10 = (float) matrix[1];
        final float m01 = (float) matrix[2];
        final float m11 = (float) matrix[3];
        final float m02 = (float) matrix[4];
        final float m12 = (float) matrix[5];
        float dX = 0, dY = 0;
        // Converts radians to a ramp index; e.g. with 2049 entries, theta π gives index 1024.
        final float scale = gradient.length / TWO_PI;
        for (int i = 0; i < h; i++) {
            int rowLimit = off + w;

            startOff = off;
            // startOff was just set to off, so j is x, the device column of the row's first pixel.
            j = x + off - startOff;
            srcX = (m00 * j) + (m01 * (y + i)) + m02;
            srcY = (m10 * j) + (m11 * (y + i)) + m12;
            // dX and dY point from the source point toward the center.
            dX = center.x - srcX;
            dY = (center.y - srcY);

            while (off < rowLimit) {
                float theta;
                // A vertical offset has no finite slope, so the angle is set directly from the
                // sign of dY.
                if (dX == 0) {
                    if (dY > 0) {
                        theta = (PI + PI / 2 + initialAngle);
                    } else {
                        theta = (TWO_PI + PI / 2 + initialAngle);
                    }
                } else {
                    float slope = dY / dX;
                    float tSlope = (slope > 0) ? slope : -slope;
                    // Linear interpolation between neighbouring table entries; e.g. slope 1 gives
                    // index 31.875, and blending entries 31 and 32 yields about 0.7853, close to
                    // π/4.
                    if (tSlope < 8) {
                        float extra = tSlope * atanLut1Multiplier;
                        int lutIndex = (int) extra;
                        extra -= lutIndex;
                        theta = (1 - extra) * atanLut1[lutIndex] + extra * atanLut1[lutIndex + 1];
                    } else {
                        if (tSlope < 808) {
                            float extra = (tSlope - 8) * atanLut2Multiplier;
                            int lutIndex = (int) extra;
                            extra -= lutIndex;
                            theta = (1 - extra) * atanLut2[lutIndex] + extra * atanLut2[lutIndex + 1];
                        } else {
                            // Past slope 808 the arctangent is within about 0.0012 of π/2, so that
                            // value is used.
                            theta = PI / 2;
                        }
                    }
                    // The tables cover only |slope|, so a negative slope reflects the angle to 2π
                    // - theta; adding π when dX < 0 then separates opposite directions that share
                    // a slope.
                    if (slope < 0) {
                        theta = TWO_PI - theta;
                    }

                    // The added π and initialAngle shift where index 0 of the ramp falls around
                    // the circle.
                    theta = theta + PI + initialAngle;

                    if (dX < 0) {
                        theta += PI;
                    }

                }

                // Truncating division removes whole turns; a non-negative angle ends in [0, 2π),
                // e.g. 7.0 becomes about 0.717.
                theta -= TWO_PI * ((int) (theta / TWO_PI));

                // oldOffset lets the plain ramp lookup below run only when the seam blend wrote no
                // pixel.
                int oldOffset = off;
                // blend the colors across the seam where the gradient wraps around
                if (antialias) {
                    float radiusSq = (dX) * (dX) + (dY) * (dY);
                    // At the exact center the angle is undefined, so the middle blend color, index
                    // 11, is used.
                    if (radiusSq == 0) {
                        pixels[off++] = antialiasColors[(antialiasColors.length - 1) / 2];
                    } else {
                        // Squared form of radius * theta < √2: the point lies within √2 source
                        // units of arc past the seam, tested without a square root.
                        if ((radiusSq * theta * theta) < 2) {
                            float radius;

                            // Initial guess 2r² / (|dX| + |dY|): since |dX| + |dY| lies between r
                            // and r√2, the guess lies between r√2 and 2r, above the root, so the
                            // Newton steps below descend toward r.
                            if ((dX > 0) && (dY > 0)) {
                                radius = 2 * (radiusSq) / ((dX + dY));
                            } else if (dX > 0) {
                                radius = 2 * (radiusSq) / ((dX - dY));
                            } else if (dY > 0) {
                                radius = 2 * (radiusSq) / ((-dX + dY));
                            } else {
                                radius = 2 * (radiusSq) / ((-dX - dY));
                            }
                            // Newton iterations for sqrt(radiusSq)
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            radius -= ((radius * radius) - radiusSq) / (2 * radius);
                            // Angle subtended by √2 units of arc at this radius; e.g. radius 10
                            // gives about 0.1414.
                            float dTheta = SQRT2 / radius;
                            float theta2 = theta - dTheta;
                            // A negative theta2 is wrapped into [0, 2π); e.g. theta 0.07 with
                            // dTheta 0.1414 gives theta2 about 6.212.
                            if (theta2 < 0) {
                                theta2 = -theta2;
                                theta2 -= TWO_PI * ((int) (theta2 / TWO_PI));
                                theta2 = -theta2 + TWO_PI;
                            }
                            theta2 -= TWO_PI * ((int) (theta2 / TWO_PI));

                            // theta2 above theta means stepping back by dTheta crossed the seam;
                            // theta + (2π - theta2) then equals dTheta, so i2 is 24 times the
                            // share of that window already past the seam, e.g. 24 * 0.07 / 0.1414
                            // truncates to 11.
                            if (theta2 > theta) {
                                int i2 = (int) (antialiasColors.length * theta / (theta + (TWO_PI - theta2)));
                                if (i2 < 0)
                                    i2 = 0;
                                if (i2 >= antialiasColors.length)
                                    i2 = antialiasColors.length - 1;
                                pixels[off++] = antialiasColors[i2];
                            }
                        }
                    }
                }
                if (oldOffset == off) {
                    // The clamps keep the index inside the ramp for angles that reach 2π after
                    // rounding or stay negative.
                    int i2 = (int) (scale * theta);
                    if (i2 >= gradient.length) {
                        i2 = gradient.length - 1;
                    }
                    if (i2 < 0) {
                        i2 = 0;
                    }
                    pixels[off++] = gradient[i2];
                }
                // Moves to the next pixel; each new row recomputes its start from the matrix
                // instead of accumulating these steps.
                dX -= m00;
                dY -= m10;
            }
            // Skips the row padding.
            off += adjust;
        }
    }
}
