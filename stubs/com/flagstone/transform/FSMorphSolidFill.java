/*
 * FSMorphSolidFill: a fill of a morphing shape, from one color to another.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSMorphSolidFill extends FSFillStyle {
    private final FSColor startColor, endColor;

    FSMorphSolidFill(FSColor startColor, FSColor endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public FSColor getStartColor() {
        return startColor;
    }

    public FSColor getEndColor() {
        return endColor;
    }
}
