package com.t4l.image.pixel;

import java.awt.image.BufferedImage;

/**
 * Reads BufferedImages through pixel iterators, and writes pixel iterators into BufferedImages.
 */
public class BufferedImageIterator {

    /**
     * An iterator over the image's rows, top row first. Images stored in ints are handed out in
     * their own type; others as TYPE_INT_ARGB.
     */
    public static PixelIterator get(BufferedImage image) {
        final int type = image.getType();
        // These four types store one int per pixel, so the raster's data elements fill the int
        // buffer without conversion.
        final boolean raw = type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB
                || type == BufferedImage.TYPE_INT_ARGB_PRE || type == BufferedImage.TYPE_INT_BGR;
        final BufferedImage bi = image;
        return new IntPixelIterator() {
            int y = 0;

            public int getType() {
                // Other types are read through getRGB, which yields non-premultiplied ARGB ints.
                return raw ? type : BufferedImage.TYPE_INT_ARGB;
            }

            public boolean isOpaque() {
                return !bi.getColorModel().hasAlpha();
            }

            public int getPixelSize() {
                return 1;
            }

            public boolean isDone() {
                return y >= bi.getHeight();
            }

            public boolean isTopDown() {
                return true;
            }

            public int getWidth() {
                return bi.getWidth();
            }

            public int getHeight() {
                return bi.getHeight();
            }

            public int getMinimumArrayLength() {
                return bi.getWidth();
            }

            public void skip() {
                y++;
            }

            public void next(int[] buf) {
                if (raw) {
                    // The stored ints are copied as they are: premultiplied for TYPE_INT_ARGB_PRE,
                    // blue in the high byte for TYPE_INT_BGR.
                    bi.getRaster().getDataElements(0, y, bi.getWidth(), 1, buf);
                } else {
                    bi.getRGB(0, y, bi.getWidth(), 1, buf, 0, bi.getWidth());
                }
                y++;
            }
        };
    }

    /**
     * Writes the iterator's pixels into the image, which is created (in the iterator's type when
     * it is an int type, else TYPE_INT_ARGB) when dest is null. Rows past the image's size are
     * skipped.
     */
    public static BufferedImage create(PixelIterator iter, BufferedImage dest) {
        int w = iter.getWidth(), h = iter.getHeight();
        if (dest == null) {
            int iterType = iter.getType();
            boolean intType = iter instanceof IntPixelIterator && (iterType == BufferedImage.TYPE_INT_ARGB
                    || iterType == BufferedImage.TYPE_INT_RGB || iterType == BufferedImage.TYPE_INT_ARGB_PRE
                    || iterType == BufferedImage.TYPE_INT_BGR);
            // A new image always has the iterator's full size.
            dest = new BufferedImage(w, h, intType ? iterType : BufferedImage.TYPE_INT_ARGB);
        }
        // Only the columns both have are written; a narrower image drops the right-hand pixels.
        int cw = Math.min(w, dest.getWidth());
        // rows already in the image's own layout are copied as they are
        int type = iter.getType();
        boolean direct = type == dest.getType() && (iter instanceof IntPixelIterator
                || type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_BYTE_INDEXED);
        Object row = PixelRows.createRow(iter);
        // Holds at least one element even when the width is 0.
        int[] argb = new int[Math.max(w, 1)];
        for (int i = 0; i < h && !iter.isDone(); i++) {
            // i counts rows delivered and y is where they belong; a bottom-up iterator of height
            // 10 delivers row 9 first.
            int y = iter.isTopDown() ? i : h - 1 - i;
            if (y >= dest.getHeight()) {
                // Skipping still advances the iterator, so later rows stay in step with i.
                iter.skip();
                continue;
            }
            if (direct) {
                if (iter instanceof IntPixelIterator) {
                    ((IntPixelIterator)iter).next((int[])row);
                } else {
                    ((BytePixelIterator)iter).next((byte[])row);
                }
                dest.getRaster().setDataElements(0, y, cw, 1, row);
            } else {
                PixelRows.nextARGB(iter, row, argb);
                // The scansize is w because argb holds a whole source row, even though only cw
                // pixels are written.
                dest.setRGB(0, y, cw, 1, argb, 0, w);
            }
        }
        return dest;
    }
}
