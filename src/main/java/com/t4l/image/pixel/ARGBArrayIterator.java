/*
 * Serves rows of a packed int pixel array, width ints per row and top row first, with a cursor y
 * that next and skip each advance by one.
 */
package com.t4l.image.pixel;

import java.awt.image.BufferedImage;

/**
 * Hands out the rows of an ARGB (or RGB) int array, top row first.
 */
class ARGBArrayIterator implements IntPixelIterator {

    private final int[] pixels;
    private final int width, height, type;
    private int y = 0;

    ARGBArrayIterator(int[] pixels, int width, int height, int type) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isOpaque() {
        // Only TYPE_INT_RGB counts as opaque, which matches the alpha masking in next.
        return type == BufferedImage.TYPE_INT_RGB;
    }

    public int getPixelSize() {
        return 1;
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
        return width;
    }

    public void skip() {
        y++;
    }

    public void next(int[] buf) {
        // Row y starts at index y * width, and buf must hold at least getMinimumArrayLength ints.
        System.arraycopy(pixels, y * width, buf, 0, width);
        if (type == BufferedImage.TYPE_INT_RGB) {
            for (int x = 0; x < width; x++) {
                // Clearing the top byte strips alpha from RGB rows, so 0x80FF0000 becomes
                // 0x00FF0000.
                buf[x] &= 0xffffff;
            }
        }
        y++;
    }
}
