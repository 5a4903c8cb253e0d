/*
 * FSShapeStyle: a change of styles and a move of the pen within a shape; a value that is not set is Integer.MIN_VALUE, style numbers count from 1 (0 for none).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import java.util.ArrayList;

public class FSShapeStyle {
    private final int lineStyle, fillStyle, altFillStyle, moveX, moveY;
    ArrayList fillStyles = new ArrayList(), lineStyles = new ArrayList();

    public FSShapeStyle(int lineStyle, int fillStyle, int altFillStyle, int moveX, int moveY) {
        this.lineStyle = lineStyle;
        this.fillStyle = fillStyle;
        this.altFillStyle = altFillStyle;
        this.moveX = moveX;
        this.moveY = moveY;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public int getFillStyle() {
        return fillStyle;
    }

    public int getAltFillStyle() {
        return altFillStyle;
    }

    public int getMoveX() {
        return moveX;
    }

    public int getMoveY() {
        return moveY;
    }

    /** New fill styles that the style numbers from here on refer to, or an empty list. */
    public ArrayList getFillStyles() {
        return fillStyles;
    }

    /** New line styles that the style numbers from here on refer to, or an empty list. */
    public ArrayList getLineStyles() {
        return lineStyles;
    }
}
