/*
 * Turns rows from any pixel iterator into non-premultiplied ARGB ints. createRow sizes a scratch
 * buffer of the iterator's own kind, nextARGB reads one row into it and converts it, and readAll
 * repeats that for the whole image, putting rows in top-down order. Int rows are converted by
 * their type. Byte rows go through the IndexColorModel when the iterator is indexed, and are
 * otherwise decoded by type.
 */
package com.t4l.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * Converts the rows that pixel iterators hand out into ARGB ints.
 */
class PixelRows {

    /**
     * A buffer big enough for one row of the iterator.
     */
    static Object createRow(PixelIterator iter) {
        // Int iterators read into an int[], and all others get a byte[]; the casts in nextARGB
        // rely on this same split.
        if (iter instanceof IntPixelIterator) {
            return new int[iter.getMinimumArrayLength()];
        }
        return new byte[iter.getMinimumArrayLength()];
    }

    /**
     * Reads the iterator's next row and converts it to non-premultiplied ARGB.
     */
    static void nextARGB(PixelIterator iter, Object row, int[] argb) {
        int w = iter.getWidth();
        int type = iter.getType();
        if (iter instanceof IntPixelIterator) {
            int[] r = (int[])row;
            ((IntPixelIterator)iter).next(r);
            for (int x = 0; x < w; x++) {
                int p = r[x];
                switch (type) {
                    case BufferedImage.TYPE_INT_RGB:
                        argb[x] = 0xff000000 | p;
                        break;
                    case BufferedImage.TYPE_INT_BGR:
                        // Swaps the low and high bytes and forces alpha on: 0x00112233 in BGR
                        // becomes 0xff332211.
                        argb[x] = 0xff000000 | (p & 0xff) << 16 | (p & 0xff00) | (p >> 16) & 0xff;
                        break;
                    case BufferedImage.TYPE_INT_ARGB_PRE:
                        argb[x] = unpremultiply(p);
                        break;
                    default:
                        argb[x] = p;
                }
            }
            return;
        }
        byte[] b = (byte[])row;
        ((BytePixelIterator)iter).next(b);
        // An indexed iterator's bytes are palette indices, so the color model decides the pixel
        // whatever the type; the & 0xff below keeps indices above 127 positive.
        IndexColorModel icm = iter instanceof IndexedBytePixelIterator
                ? ((IndexedBytePixelIterator)iter).getIndexColorModel() : null;
        for (int x = 0; x < w; x++) {
            int p;
            if (icm != null) {
                p = icm.getRGB(b[x] & 0xff);
            } else {
                switch (type) {
                    case BufferedImage.TYPE_BYTE_GRAY: {
                        int v = b[x] & 0xff;
                        p = 0xff000000 | v << 16 | v << 8 | v;
                        break;
                    }
                    case BufferedImage.TYPE_3BYTE_BGR:
                        // Three bytes per pixel with blue first: bytes 3x, 3x+1 and 3x+2 are B, G
                        // and R.
                        p = 0xff000000 | (b[3 * x + 2] & 0xff) << 16 | (b[3 * x + 1] & 0xff) << 8
                                | (b[3 * x] & 0xff);
                        break;
                    case PixelIterator.TYPE_3BYTE_RGB:
                        p = 0xff000000 | (b[3 * x] & 0xff) << 16 | (b[3 * x + 1] & 0xff) << 8
                                | (b[3 * x + 2] & 0xff);
                        break;
                    case BufferedImage.TYPE_4BYTE_ABGR:
                    case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                        // Bytes in A, B, G, R order are rearranged into ARGB; the premultiplied
                        // variant is then unpremultiplied.
                        p = (b[4 * x] & 0xff) << 24 | (b[4 * x + 3] & 0xff) << 16
                                | (b[4 * x + 2] & 0xff) << 8 | (b[4 * x + 1] & 0xff);
                        if (type == BufferedImage.TYPE_4BYTE_ABGR_PRE) {
                            p = unpremultiply(p);
                        }
                        break;
                    case PixelIterator.TYPE_4BYTE_ARGB:
                    case PixelIterator.TYPE_4BYTE_ARGB_PRE:
                        p = (b[4 * x] & 0xff) << 24 | (b[4 * x + 1] & 0xff) << 16
                                | (b[4 * x + 2] & 0xff) << 8 | (b[4 * x + 3] & 0xff);
                        if (type == PixelIterator.TYPE_4BYTE_ARGB_PRE) {
                            p = unpremultiply(p);
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported pixel type " + type);
                }
            }
            argb[x] = p;
        }
    }

    /**
     * All the iterator's pixels as ARGB, top row first.
     */
    static int[] readAll(PixelIterator iter) {
        int w = iter.getWidth(), h = iter.getHeight();
        int[] all = new int[w * h];
        int[] argb = new int[w];
        Object row = createRow(iter);
        // Stops early if the iterator runs out, so rows never read stay 0, which is transparent
        // black.
        for (int i = 0; i < h && !iter.isDone(); i++) {
            nextARGB(iter, row, argb);
            // Bottom-up iterators deliver the last row first, so with h = 4 the first row read
            // goes to y = 3.
            int y = iter.isTopDown() ? i : h - 1 - i;
            System.arraycopy(argb, 0, all, y * w, w);
        }
        return all;
    }

    static int unpremultiply(int p) {
        int a = p >>> 24;
        // Alpha 0 gives 0 because no color can be recovered, and alpha 255 needs no division.
        if (a == 0 || a == 255) {
            return a == 0 ? 0 : p;
        }
        // Each channel is divided by alpha/255 and capped at 255: with a = 128 and red 64,
        // 64*255/128 gives 127.
        int r = Math.min(255, ((p >> 16) & 0xff) * 255 / a);
        int g = Math.min(255, ((p >> 8) & 0xff) * 255 / a);
        int b = Math.min(255, (p & 0xff) * 255 / a);
        return a << 24 | r << 16 | g << 8 | b;
    }
}
