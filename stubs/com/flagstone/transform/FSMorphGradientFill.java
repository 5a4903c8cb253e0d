/*
 * FSMorphGradientFill: a gradient fill of a morphing shape (type 16 linear, 18 radial), from one placing to another.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import java.util.ArrayList;

public class FSMorphGradientFill extends FSFillStyle {
    private final int type;
    private final FSCoordTransform startTransform, endTransform;
    private final ArrayList gradients;

    FSMorphGradientFill(int type, FSCoordTransform startTransform, FSCoordTransform endTransform,
            ArrayList gradients) {
        this.type = type;
        this.startTransform = startTransform;
        this.endTransform = endTransform;
        this.gradients = gradients;
    }

    public int getType() {
        return type;
    }

    public FSCoordTransform getStartTransform() {
        return startTransform;
    }

    public FSCoordTransform getEndTransform() {
        return endTransform;
    }

    /** The FSGradients of the start shape. */
    public ArrayList getGradients() {
        return gradients;
    }
}
