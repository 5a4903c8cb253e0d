package com.t4l.image.pixel;

/**
 * A specialized PixelIterator for use with integer based images
 *
 */
public interface IntPixelIterator extends PixelIterator {

    void next(int[] buf);
}
