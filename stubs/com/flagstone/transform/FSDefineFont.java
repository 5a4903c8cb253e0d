/*
 * FSDefineFont: defines the glyph outlines of a font.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.font.DefineFont;

import java.util.ArrayList;

public class FSDefineFont extends FSDefineObject {
    private final ArrayList shapes;

    FSDefineFont(DefineFont t) {
        super(10, t.getIdentifier());
        shapes = FSShape.from(t.getShapes());
        origin = t;
    }

    /** The FSShape of each glyph. */
    public ArrayList getShapes() {
        return shapes;
    }
}
