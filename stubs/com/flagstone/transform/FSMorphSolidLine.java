/*
 * FSMorphSolidLine: an outline of a morphing shape, from one width (in twips) and color to another.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.linestyle.MorphLineStyle;

public class FSMorphSolidLine extends FSLineStyle {
    private final int startWidth, endWidth;
    private final FSColor startColor, endColor;

    public FSMorphSolidLine(int startWidth, int endWidth, FSColor startColor, FSColor endColor) {
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public int getStartWidth() {
        return startWidth;
    }

    public int getEndWidth() {
        return endWidth;
    }

    public FSColor getStartColor() {
        return startColor;
    }

    public FSColor getEndColor() {
        return endColor;
    }

    LineStyle toLineStyle() {
        return new MorphLineStyle(startWidth, endWidth, startColor.toColor(), endColor.toColor());
    }
}
