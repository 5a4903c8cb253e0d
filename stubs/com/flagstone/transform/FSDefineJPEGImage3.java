/*
 * FSDefineJPEGImage3: defines a JPEG image (SWF DefineJPEGImage3).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.image.DefineJPEGImage3;

public class FSDefineJPEGImage3 extends FSDefineObject {
    private final byte[] image;
    private final byte[] alpha;

    FSDefineJPEGImage3(DefineJPEGImage3 t) {
        super(35, t.getIdentifier());
        image = t.getImage();
        alpha = t.getAlpha();
        origin = t;
    }

    /** The JPEG data. */
    public byte[] getImage() {
        return image;
    }

    /** The alpha channel, one byte a pixel, compressed with zlib. */
    public byte[] getCompressedAlpha() {
        return alpha;
    }
}
