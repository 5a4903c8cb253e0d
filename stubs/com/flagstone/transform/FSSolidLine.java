/*
 * FSSolidLine: an outline of one width (in twips) and color.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.linestyle.LineStyle1;

public class FSSolidLine extends FSLineStyle {
    private final int width;
    private final FSColor color;

    public FSSolidLine(int width, FSColor color) {
        this.width = width;
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public FSColor getColor() {
        return color;
    }

    LineStyle toLineStyle() {
        return new LineStyle1(width, color.toColor());
    }
}
