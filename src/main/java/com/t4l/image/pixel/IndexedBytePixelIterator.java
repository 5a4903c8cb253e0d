package com.t4l.image.pixel;

import java.awt.image.IndexColorModel;

/**
 * An ColorIterator for use with indexed images
 */
public interface IndexedBytePixelIterator extends BytePixelIterator {

    /**
     * Byte values from next are read as indices into this color model.
     */
    IndexColorModel getIndexColorModel();

}
