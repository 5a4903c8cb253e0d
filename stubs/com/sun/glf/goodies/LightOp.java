/*
 * Stand-in for com.sun.glf.goodies.LightOp of the GLF "goodies" library (not served by any
 * registry): lights an image as if it were painted on a LitSurface.
 */
package com.sun.glf.goodies;

import java.awt.image.BufferedImage;

public class LightOp {
    private final LitSurface surface;

    public LightOp(LitSurface surface) {
        this.surface = surface;
    }

    /**
     * Writes into dest (or a new ARGB image when it is null) each pixel of src with its colors
     * multiplied by the light the surface reflects there; alpha stays.
     */
    public BufferedImage filter(BufferedImage src, BufferedImage dest) {
        int w = src.getWidth(), h = src.getHeight();
        if (dest == null)
            dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[w];
        double[] light = new double[3];
        for (int y = 0; y < h; y++) {
            src.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                surface.getLight(x, y, light);
                int r = (int) Math.min(255, ((p >> 16) & 0xff) * light[0] + 0.5);
                int g = (int) Math.min(255, ((p >> 8) & 0xff) * light[1] + 0.5);
                int b = (int) Math.min(255, (p & 0xff) * light[2] + 0.5);
                row[x] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
            }
            dest.setRGB(0, y, w, 1, row, 0, w);
        }
        return dest;
    }
}
