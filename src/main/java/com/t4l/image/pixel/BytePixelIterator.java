package com.t4l.image.pixel;

/**
 * A specialized PixelIterator for use with byte based images
 *
 */
public interface BytePixelIterator extends PixelIterator {

    /**
     * This is the byte counterpart of IntPixelIterator.next, and it differs only in the buffer
     * element type.
     */
    void next(byte[] buf);
}
