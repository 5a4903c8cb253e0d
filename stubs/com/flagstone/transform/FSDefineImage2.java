/*
 * FSDefineImage2: defines a lossless image (SWF DefineImage2): a color table and pixels, compressed with zlib.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.image.DefineImage2;

public class FSDefineImage2 extends FSDefineObject {
    private final int width, height, pixelSize, tableSize;
    private final byte[] data;

    FSDefineImage2(DefineImage2 t) {
        super(36, t.getIdentifier());
        width = t.getWidth();
        height = t.getHeight();
        pixelSize = t.getPixelSize();
        tableSize = t.getTableSize();
        data = t.getImage();
        origin = t;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Bits a pixel. */
    public int getPixelSize() {
        return pixelSize;
    }

    /** Colors in the color table. */
    public int getTableSize() {
        return tableSize;
    }

    public byte[] getCompressedData() {
        return data;
    }
}
