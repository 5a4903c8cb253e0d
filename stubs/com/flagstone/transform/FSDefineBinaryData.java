/*
 * FSDefineBinaryData: defines a block of bytes (SWF DefineBinaryData).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSDefineBinaryData extends FSDefineObject {
    private byte[] data;

    FSDefineBinaryData(DefineData t) {
        super(87, t.getIdentifier());
        data = t.getData();
        origin = t;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    MovieTag toTag() {
        return new DefineData(identifier, data);
    }
}
