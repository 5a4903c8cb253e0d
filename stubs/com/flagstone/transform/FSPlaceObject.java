/*
 * FSPlaceObject: places a defined object on a layer of the display list (SWF PlaceObject).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSPlaceObject extends FSMovieObject {
    private final int identifier, layer;
    private final FSCoordTransform transform;
    private final FSColorTransform colorTransform;

    FSPlaceObject(Place t) {
        super(4);
        identifier = t.getIdentifier();
        layer = t.getLayer();
        transform = FSCoordTransform.from(t.getTransform());
        colorTransform = FSColorTransform.from(t.getColorTransform());
        origin = t;
    }

    public int getIdentifier() {
        return identifier;
    }

    public int getLayer() {
        return layer;
    }

    public FSCoordTransform getTransform() {
        return transform;
    }

    public FSColorTransform getColorTransform() {
        return colorTransform;
    }
}
