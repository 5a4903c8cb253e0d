/*
 * FSMorphBitmapFill: an image fill of a morphing shape, from one placing of the image to another.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSMorphBitmapFill extends FSFillStyle {
    private final int identifier;
    private final FSCoordTransform startTransform, endTransform;

    FSMorphBitmapFill(int identifier, FSCoordTransform startTransform, FSCoordTransform endTransform) {
        this.identifier = identifier;
        this.startTransform = startTransform;
        this.endTransform = endTransform;
    }

    public int getIdentifier() {
        return identifier;
    }

    public FSCoordTransform getStartTransform() {
        return startTransform;
    }

    public FSCoordTransform getEndTransform() {
        return endTransform;
    }
}
