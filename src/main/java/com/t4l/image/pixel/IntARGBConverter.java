/*
 * Wraps another pixel iterator and converts each row it reads into non-premultiplied ARGB ints
 * through PixelRows, so callers get one int per pixel whatever the source's layout. Every other
 * query passes straight to the source.
 */
package com.t4l.image.pixel;

import java.awt.image.BufferedImage;

/**
 * Reads another pixel iterator of any type and hands out its rows as TYPE_INT_ARGB.
 */
public class IntARGBConverter implements IntPixelIterator {

    private final PixelIterator src;
    /**
     * Scratch buffer for the source's raw row, made on the first next() call and reused after.
     */
    private Object row;

    public IntARGBConverter(PixelIterator src) {
        this.src = src;
    }

    public int getType() {
        return BufferedImage.TYPE_INT_ARGB;
    }

    public boolean isOpaque() {
        return src.isOpaque();
    }

    public int getPixelSize() {
        return 1;
    }

    public boolean isDone() {
        return src.isDone();
    }

    public boolean isTopDown() {
        return src.isTopDown();
    }

    public int getWidth() {
        return src.getWidth();
    }

    public int getHeight() {
        return src.getHeight();
    }

    public int getMinimumArrayLength() {
        return src.getWidth();
    }

    public void skip() {
        src.skip();
    }

    public void next(int[] buf) {
        if (row == null) {
            row = PixelRows.createRow(src);
        }
        PixelRows.nextARGB(src, row, buf);
    }
}
