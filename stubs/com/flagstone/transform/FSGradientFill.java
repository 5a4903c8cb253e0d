/*
 * FSGradientFill: a linear (type 16) or radial (type 18) gradient fill.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import java.util.ArrayList;

public class FSGradientFill extends FSFillStyle {
    private final int type;
    private final FSCoordTransform transform;
    private final ArrayList gradients;

    FSGradientFill(int type, FSCoordTransform transform, ArrayList gradients) {
        this.type = type;
        this.transform = transform;
        this.gradients = gradients;
    }

    public int getType() {
        return type;
    }

    public FSCoordTransform getTransform() {
        return transform;
    }

    /** The FSGradients, in order. */
    public ArrayList getGradients() {
        return gradients;
    }
}
