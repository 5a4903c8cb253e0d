/*
 * FSSolidFill: a fill of one color.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.FillStyle;
import com.flagstone.transform.fillstyle.SolidFill;

public class FSSolidFill extends FSFillStyle {
    private final FSColor color;

    public FSSolidFill(FSColor color) {
        this.color = color;
    }

    public FSColor getColor() {
        return color;
    }

    FillStyle toFillStyle() {
        return new SolidFill(color.toColor());
    }
}
