package com.t4l.image.pixel;

import java.awt.image.BufferedImage;

/**
 * Scales the image of another pixel iterator to a new size and hands it out as TYPE_INT_ARGB
 * rows, top row first. Shrinking averages the source pixels each destination pixel covers;
 * growing interpolates between the nearest ones.
 */
public class ScalingIterator {

    /**
     * An iterator over the source image scaled to the given size.
     */
    public static PixelIterator get(PixelIterator src, int width, int height) {
        int sw = src.getWidth(), sh = src.getHeight();
        int[] pixels = PixelRows.readAll(src);
        return new ARGBArrayIterator(scale(pixels, sw, sh, width, height), width, height,
                BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * An int iterator over the source image scaled to the given size.
     */
    public static IntPixelIterator get(IntPixelIterator src, int width, int height) {
        return (IntPixelIterator)get((PixelIterator)src, width, height);
    }

    /**
     * A byte iterator over the source image scaled to the given size, keeping its type. Each
     * destination pixel takes the source pixel under its center, so index and gray values stay
     * ones the source has.
     */
    public static BytePixelIterator get(final BytePixelIterator src, final int width, final int height) {
        final int sw = src.getWidth(), sh = src.getHeight(), size = src.getPixelSize();
        final byte[] pixels = new byte[sw * sh * size];
        byte[] row = new byte[Math.max(src.getMinimumArrayLength(), sw * size)];
        for (int y = 0; y < sh; y++) {
            int dy = src.isTopDown() ? y : sh - 1 - y;
            src.next(row);
            System.arraycopy(row, 0, pixels, dy * sw * size, sw * size);
        }
        return new BytePixelIterator() {
            int y = 0;
            public void next(byte[] buf) {
                int sy = Math.min(sh - 1, (int)((y + 0.5) * sh / height));
                for (int x = 0; x < width; x++) {
                    int sx = Math.min(sw - 1, (int)((x + 0.5) * sw / width));
                    System.arraycopy(pixels, (sy * sw + sx) * size, buf, x * size, size);
                }
                y++;
            }
            public int getType() { return src.getType(); }
            public boolean isOpaque() { return src.isOpaque(); }
            public int getPixelSize() { return size; }
            public boolean isDone() { return y >= height; }
            public boolean isTopDown() { return true; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public int getMinimumArrayLength() { return width * size; }
            public void skip() { y++; }
        };
    }

    /**
     * Scales ARGB pixels; colors are weighted by their alpha so transparent pixels don't darken
     * their neighbors.
     */
    static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
        int[] dest = new int[dw * dh];
        double sx = sw / (double)dw, sy = sh / (double)dh;
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                double x0 = x * sx, x1 = (x + 1) * sx, y0 = y * sy, y1 = (y + 1) * sy;
                if (sx <= 1) {
                    // growing: sample around the destination pixel's center
                    x0 = Math.max(0, (x + 0.5) * sx - 0.5);
                    x1 = Math.min(sw - 1e-6, x0 + 1);
                }
                if (sy <= 1) {
                    y0 = Math.max(0, (y + 0.5) * sy - 0.5);
                    y1 = Math.min(sh - 1e-6, y0 + 1);
                }
                dest[y * dw + x] = average(src, sw, sh, x0, x1, y0, y1);
            }
        }
        return dest;
    }

    /**
     * The area-weighted average of the source pixels under the rectangle x0..x1, y0..y1.
     */
    private static int average(int[] src, int sw, int sh, double x0, double x1, double y0, double y1) {
        double a = 0, r = 0, g = 0, b = 0, total = 0;
        int ix1 = Math.min(sw - 1, (int)Math.ceil(x1) - 1), iy1 = Math.min(sh - 1, (int)Math.ceil(y1) - 1);
        for (int iy = Math.max(0, (int)y0); iy <= Math.max((int)y0, iy1); iy++) {
            double wy = Math.min(iy + 1, y1) - Math.max(iy, y0);
            if (wy <= 0) {
                continue;
            }
            for (int ix = Math.max(0, (int)x0); ix <= Math.max((int)x0, ix1); ix++) {
                double w = wy * (Math.min(ix + 1, x1) - Math.max(ix, x0));
                if (w <= 0 || ix >= sw || iy >= sh) {
                    continue;
                }
                int p = src[iy * sw + ix];
                double pa = (p >>> 24) * w;
                a += pa;
                r += ((p >> 16) & 0xff) * pa;
                g += ((p >> 8) & 0xff) * pa;
                b += (p & 0xff) * pa;
                total += w;
            }
        }
        if (total == 0 || a == 0) {
            return 0;
        }
        int ia = (int)Math.round(a / total);
        return Math.min(255, ia) << 24 | (int)Math.round(r / a) << 16 | (int)Math.round(g / a) << 8
                | (int)Math.round(b / a);
    }
}
