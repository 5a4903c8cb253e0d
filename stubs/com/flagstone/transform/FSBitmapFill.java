/*
 * FSBitmapFill: a fill with an image; the type is the SWF fill type, 0x40 (64) tiled, 0x41 (65) clipped, 0x42 and 0x43 the same without smoothing.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.BitmapFill;
import com.flagstone.transform.fillstyle.FillStyle;

public class FSBitmapFill extends FSFillStyle {
    private final int type;
    private int identifier;
    private final FSCoordTransform transform;

    public FSBitmapFill(int type, int identifier, FSCoordTransform transform) {
        this.type = type;
        this.identifier = identifier;
        this.transform = transform;
    }

    static int type(boolean tiled, boolean smoothed) {
        return 0x40 + (tiled ? 0 : 1) + (smoothed ? 0 : 2);
    }

    public int getType() {
        return type;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
        origin = null;
    }

    public FSCoordTransform getTransform() {
        return transform;
    }

    FillStyle toFillStyle() {
        if (origin != null)
            return origin;
        return new BitmapFill((type & 1) == 0, (type & 2) == 0, identifier,
                (transform != null ? transform : new FSCoordTransform()).toCoordTransform());
    }
}
