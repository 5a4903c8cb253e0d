/*
 * FSJPEGEncodingTable: the JPEG tables shared by the images of SWF DefineBits tags.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.image.JPEGEncodingTable;

public class FSJPEGEncodingTable extends FSMovieObject {
    private final byte[] table;

    FSJPEGEncodingTable(JPEGEncodingTable t) {
        super(8);
        table = t.getTable();
        origin = t;
    }

    public byte[] getEncodingTable() {
        return table;
    }
}
