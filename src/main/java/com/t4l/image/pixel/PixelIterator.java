package com.t4l.image.pixel;

/**
 * Pixel iterator interface. Includes all iteration required for copy.
 *
 *
 */
public interface PixelIterator {

    /**
     * These are the type codes getType can return. The three values are consecutive, 0x309 through
     * 0x30B.
     */
    int TYPE_3BYTE_RGB = 0x309;
    int TYPE_4BYTE_ARGB = 0x30A;
    int TYPE_4BYTE_ARGB_PRE = 0x30B;

    int getType();

    /**
     * Returns true is iterator has no per pixel alpha
     *
     * @return True for opaque Iterator
     */
    boolean isOpaque();

    int getPixelSize();

    boolean isDone();

    /**
     * Get the oriantation of the read
     *
     * @return true if Left to right, Top to bottom
     */
    boolean isTopDown();

    int getWidth();

    int getHeight();

    int getMinimumArrayLength();

    void skip();
}
