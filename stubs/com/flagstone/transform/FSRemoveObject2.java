/*
 * FSRemoveObject2: removes whatever is on a layer of the display list.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSRemoveObject2 extends FSMovieObject {
    private final int layer;

    public FSRemoveObject2(int layer) {
        super(28);
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    MovieTag toTag() {
        return origin != null ? origin : new Remove2(layer);
    }
}
