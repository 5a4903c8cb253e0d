/*
 * FSRemoveObject: removes an object from a layer of the display list (SWF RemoveObject).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSRemoveObject extends FSMovieObject {
    private final int layer;

    FSRemoveObject(Remove t) {
        super(5);
        layer = t.getLayer();
        origin = t;
    }

    public int getLayer() {
        return layer;
    }
}
