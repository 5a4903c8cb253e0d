package com.t4l.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * Scales the image of another pixel iterator to a new size and hands it out as TYPE_INT_ARGB
 * rows, top row first. Shrinking averages the source pixels each destination pixel covers;
 * growing interpolates between the nearest ones.
 */
public class ScalingIterator {

    /**
     * An iterator over the source image scaled to the given size, in TYPE_INT_ARGB.
     */
    public static PixelIterator get(PixelIterator src, int width, int height) {
        int sw = src.getWidth(), sh = src.getHeight();
        // The whole source is read into memory, which uses up the source iterator.
        int[] pixels = PixelRows.readAll(src);
        return new ARGBArrayIterator(scale(pixels, sw, sh, width, height), width, height,
                BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * An iterator over the source image scaled to the given size; TYPE_INT_RGB stays
     * TYPE_INT_RGB, the other int types become TYPE_INT_ARGB.
     */
    public static IntPixelIterator get(IntPixelIterator src, int width, int height) {
        // An opaque source gives opaque averages, and ARGBArrayIterator clears the top byte of
        // TYPE_INT_RGB rows. Which get overload runs depends on the argument's static type.
        int type = src.getType() == BufferedImage.TYPE_INT_RGB ? BufferedImage.TYPE_INT_RGB
                : BufferedImage.TYPE_INT_ARGB;
        int sw = src.getWidth(), sh = src.getHeight();
        int[] pixels = PixelRows.readAll(src);
        return new ARGBArrayIterator(scale(pixels, sw, sh, width, height), width, height, type);
    }

    /**
     * An iterator over the source image scaled to the given size, in the source's type. Each
     * byte of a pixel is averaged as a channel of its own; the indices of an indexed image are
     * not averaged but taken from the nearest pixel.
     */
    public static BytePixelIterator get(BytePixelIterator src, int width, int height) {
        int sw = src.getWidth(), sh = src.getHeight();
        // The number of bytes per pixel comes from the row length: 300 bytes for a width of 100
        // gives 3. A width of 0 is treated as 1.
        int channels = Math.max(1, src.getMinimumArrayLength() / Math.max(1, sw));
        // the source's bytes, top row first
        byte[] all = new byte[sw * sh * channels];
        byte[] row = new byte[src.getMinimumArrayLength()];
        for (int i = 0; i < sh && !src.isDone(); i++) {
            src.next(row);
            int y = src.isTopDown() ? i : sh - 1 - i;
            System.arraycopy(row, 0, all, y * sw * channels, sw * channels);
        }
        boolean indexed = src instanceof IndexedBytePixelIterator;
        byte[] scaled = new byte[width * height * channels];
        // Source pixels per destination pixel: shrinking 100 to 40 gives 2.5.
        double fx = sw / (double)width, fy = sh / (double)height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With fx 2.5, destination column 1 covers source columns 2 to 4, since x1 is
                // ceil(5) = 5. At least one column is always used.
                int x0 = (int)(x * fx), y0 = (int)(y * fy);
                // An indexed image takes a single pixel, because averaging palette indices gives
                // an unrelated color.
                int x1 = indexed ? x0 + 1 : Math.max(x0 + 1, (int)Math.ceil((x + 1) * fx));
                int y1 = indexed ? y0 + 1 : Math.max(y0 + 1, (int)Math.ceil((y + 1) * fy));
                // The clamps keep growing and rounding from reading past the last row or column.
                x1 = Math.min(x1, sw);
                y1 = Math.min(y1, sh);
                for (int c = 0; c < channels; c++) {
                    int sum = 0, n = 0;
                    for (int sy = y0; sy < y1; sy++) {
                        for (int sx = x0; sx < x1; sx++) {
                            sum += all[(sy * sw + sx) * channels + c] & 0xff;
                            n++;
                        }
                    }
                    // A rounded average: values 1 and 2 give (3 + 1) / 2 = 2. n is 0 only when the
                    // source has no rows or columns.
                    scaled[(y * width + x) * channels + c] = (byte)(n == 0 ? 0 : (sum + n / 2) / n);
                }
            }
        }
        if (indexed) {
            // The palette is passed on unchanged, because the indices were copied rather than
            // mixed.
            return new IndexedByteArrayIterator(scaled, width, height, channels, src,
                    ((IndexedBytePixelIterator)src).getIndexColorModel());
        }
        return new ByteArrayIterator(scaled, width, height, channels, src);
    }

    /**
     * Hands out rows of bytes from an array, top row first, with the type and pixel size of
     * another iterator.
     */
    private static class ByteArrayIterator implements BytePixelIterator {
        final byte[] data;
        final int width, height, channels;
        final PixelIterator like;
        int y = 0;

        ByteArrayIterator(byte[] data, int width, int height, int channels, PixelIterator like) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.channels = channels;
            this.like = like;
        }

        public int getType() {
            return like.getType();
        }

        public boolean isOpaque() {
            return like.isOpaque();
        }

        public int getPixelSize() {
            return like.getPixelSize();
        }

        public boolean isDone() {
            return y >= height;
        }

        public boolean isTopDown() {
            return true;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getMinimumArrayLength() {
            // Rows are stored top row first, each width * channels bytes long.
            return width * channels;
        }

        public void skip() {
            y++;
        }

        public void next(byte[] buf) {
            System.arraycopy(data, y * width * channels, buf, 0, width * channels);
            y++;
        }
    }

    private static class IndexedByteArrayIterator extends ByteArrayIterator
            implements IndexedBytePixelIterator {
        final IndexColorModel icm;

        IndexedByteArrayIterator(byte[] data, int width, int height, int channels,
                PixelIterator like, IndexColorModel icm) {
            super(data, width, height, channels, like);
            this.icm = icm;
        }

        public IndexColorModel getIndexColorModel() {
            return icm;
        }
    }

    /**
     * Scales ARGB pixels; colors are weighted by their alpha so transparent pixels don't darken
     * their neighbors.
     */
    static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
        int[] dest = new int[dw * dh];
        // Above 1 a destination pixel covers several source pixels; 1 or less means growing.
        double sx = sw / (double)dw, sy = sh / (double)dh;
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                double x0 = x * sx, x1 = (x + 1) * sx, y0 = y * sy, y1 = (y + 1) * sy;
                if (sx <= 1) {
                    // growing: sample around the destination pixel's center
                    x0 = Math.max(0, (x + 0.5) * sx - 0.5);
                    // The window is one source pixel wide. With sw 2 and dw 4, x 1 samples
                    // 0.25..1.25, which is 75% pixel 0 and 25% pixel 1. The bound keeps it inside
                    // the image, so at the right edge it shrinks to the last pixel.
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
        // The last row and column the window touches are at ceil(end) - 1, clamped to the image.
        int ix1 = Math.min(sw - 1, (int)Math.ceil(x1) - 1), iy1 = Math.min(sh - 1, (int)Math.ceil(y1) - 1);
        for (int iy = Math.max(0, (int)y0); iy <= Math.max((int)y0, iy1); iy++) {
            // How much of row iy lies inside y0..y1.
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
                // Weighting colors by alpha keeps transparent pixels from adding color. Half
                // opaque red and half transparent gives alpha 128 with red still 255.
                double pa = (p >>> 24) * w;
                a += pa;
                r += ((p >> 16) & 0xff) * pa;
                g += ((p >> 8) & 0xff) * pa;
                b += (p & 0xff) * pa;
                total += w;
            }
        }
        // An area with no coverage, or one that is fully transparent, gives transparent black.
        if (total == 0 || a == 0) {
            return 0;
        }
        int ia = (int)Math.round(a / total);
        // Alpha is the average over the area and the colors are divided by the summed alpha, so no
        // channel exceeds 255.
        return Math.min(255, ia) << 24 | (int)Math.round(r / a) << 16 | (int)Math.round(g / a) << 8
                | (int)Math.round(b / a);
    }
}
