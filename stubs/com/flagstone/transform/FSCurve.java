/*
 * FSCurve: a quadratic curve edge of a shape: its control point relative to the point before it and its anchor relative to the control point (twips).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSCurve {
    private final int controlX, controlY, anchorX, anchorY;

    public FSCurve(int controlX, int controlY, int anchorX, int anchorY) {
        this.controlX = controlX;
        this.controlY = controlY;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public int getControlX() {
        return controlX;
    }

    public int getControlY() {
        return controlY;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }
}
