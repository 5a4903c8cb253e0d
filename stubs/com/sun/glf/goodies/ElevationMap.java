/*
 * Stand-in for com.sun.glf.goodies.ElevationMap of the GLF "goodies" library (not served by any
 * registry): the heights of a surface, read from the brightness of an image and repeated beyond
 * its edges.
 */
package com.sun.glf.goodies;

import java.awt.image.BufferedImage;

public class ElevationMap {
    private final int width, height;
    private final float[] heights;

    /**
     * @param whiteIsHigh whether bright pixels are high (else dark ones are)
     * @param heightScale the height of the highest point
     */
    public ElevationMap(BufferedImage image, boolean whiteIsHigh, int heightScale) {
        width = image.getWidth();
        height = image.getHeight();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        heights = new float[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            // Brightness of the pixel over black, from 0 to 1.
            float b = (0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff))
                    * ((p >>> 24) / 255f) / 255f;
            heights[i] = (whiteIsHigh ? b : 1 - b) * heightScale;
        }
    }

    public float getHeight(int x, int y) {
        x = Math.floorMod(x, width);
        y = Math.floorMod(y, height);
        return heights[y * width + x];
    }
}
