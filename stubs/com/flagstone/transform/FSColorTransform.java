/*
 * FSColorTransform: a change of colors, each channel multiplied then added to.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.ColorTransform;

public class FSColorTransform {
    private final float multiplyRed, multiplyGreen, multiplyBlue, multiplyAlpha;
    private final int addRed, addGreen, addBlue, addAlpha;

    /** The transform that changes nothing. */
    public FSColorTransform() {
        this(1, 1, 1, 1, 0, 0, 0, 0);
    }

    public FSColorTransform(float multiplyRed, float multiplyGreen, float multiplyBlue, float multiplyAlpha,
            int addRed, int addGreen, int addBlue, int addAlpha) {
        this.multiplyRed = multiplyRed;
        this.multiplyGreen = multiplyGreen;
        this.multiplyBlue = multiplyBlue;
        this.multiplyAlpha = multiplyAlpha;
        this.addRed = addRed;
        this.addGreen = addGreen;
        this.addBlue = addBlue;
        this.addAlpha = addAlpha;
    }

    static FSColorTransform from(ColorTransform t) {
        return t == null ? null
                : new FSColorTransform(t.getMultiplyRed(), t.getMultiplyGreen(), t.getMultiplyBlue(),
                        t.getMultiplyAlpha(), t.getAddRed(), t.getAddGreen(), t.getAddBlue(), t.getAddAlpha());
    }

    ColorTransform toColorTransform() {
        return new ColorTransform(addRed, addGreen, addBlue, addAlpha, multiplyRed, multiplyGreen, multiplyBlue,
                multiplyAlpha);
    }

    public float getMultiplyRed() {
        return multiplyRed;
    }

    public float getMultiplyGreen() {
        return multiplyGreen;
    }

    public float getMultiplyBlue() {
        return multiplyBlue;
    }

    public float getMultiplyAlpha() {
        return multiplyAlpha;
    }

    public int getAddRed() {
        return addRed;
    }

    public int getAddGreen() {
        return addGreen;
    }

    public int getAddBlue() {
        return addBlue;
    }

    public int getAddAlpha() {
        return addAlpha;
    }
}
