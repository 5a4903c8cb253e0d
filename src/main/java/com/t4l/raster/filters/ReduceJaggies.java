/*
 * Softens pixels that stand out from their surroundings. Each interior pixel's ARGB channels are
 * compared with the average of its four side neighbors. Where the summed difference passes the
 * threshold, the pixel becomes the halfway blend of itself and that average.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Smooths stair-stepped edges: a pixel that differs sharply from its neighbors is blended with
 * their average, while flat areas are left alone.
 */
public class ReduceJaggies extends SourceFilter {

    /** the summed channel difference from the neighbors' average that marks an edge pixel */
    private static final int EDGE_THRESHOLD = 96;

    @Override
    public String getName() {
        return "fxReduceJaggies";
    }

    @Override
    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        // An image under 3 pixels wide or high has no interior pixel and is left unchanged.
        if (w < 3 || h < 3) {
            return;
        }
        int[] src = bi.getRGB(0, 0, w, h, null, 0, w);
        // Results go into a copy, so a blended pixel never changes the averages of the pixels
        // after it.
        int[] dst = src.clone();
        // The outer rows and columns are skipped and keep their colors.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int[] n = {src[i - 1], src[i + 1], src[i - w], src[i + w]};
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    // The unsigned shift keeps an alpha of 255 positive.
                    a += n[k] >>> 24;
                    r += (n[k] >> 16) & 0xff;
                    g += (n[k] >> 8) & 0xff;
                    b += n[k] & 0xff;
                }
                a /= 4;
                r /= 4;
                g /= 4;
                b /= 4;
                int p = src[i];
                int pa = p >>> 24, pr = (p >> 16) & 0xff, pg = (p >> 8) & 0xff, pb = p & 0xff;
                // Example: an opaque white pixel among opaque black neighbors differs by
                // 0+255+255+255=765. That is over 96, so the pixel becomes 0xFF7F7F7F.
                int difference = Math.abs(pa - a) + Math.abs(pr - r) + Math.abs(pg - g)
                        + Math.abs(pb - b);
                if (difference > EDGE_THRESHOLD) {
                    dst[i] = ((pa + a) / 2) << 24 | ((pr + r) / 2) << 16 | ((pg + g) / 2) << 8
                            | ((pb + b) / 2);
                }
            }
        }
        bi.setRGB(0, 0, w, h, dst, 0, w);
    }

    @Override
    public Object clone() {
        return new ReduceJaggies();
    }
}
