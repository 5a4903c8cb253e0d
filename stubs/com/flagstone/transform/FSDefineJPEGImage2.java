/*
 * FSDefineJPEGImage2: defines a JPEG image (SWF DefineJPEGImage2).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.image.DefineJPEGImage2;

public class FSDefineJPEGImage2 extends FSDefineObject {
    private final byte[] image;

    FSDefineJPEGImage2(DefineJPEGImage2 t) {
        super(21, t.getIdentifier());
        image = t.getImage();
        origin = t;
    }

    /** The JPEG data. */
    public byte[] getImage() {
        return image;
    }
}
