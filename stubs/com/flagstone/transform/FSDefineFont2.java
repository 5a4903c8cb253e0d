/*
 * FSDefineFont2: defines a font: its name, the glyph outlines and the character code of each.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.font.DefineFont2;

import java.util.ArrayList;

public class FSDefineFont2 extends FSDefineObject {
    private final String name;
    private final ArrayList shapes, codes;

    FSDefineFont2(DefineFont2 t) {
        super(48, t.getIdentifier());
        name = t.getName();
        shapes = FSShape.from(t.getShapes());
        codes = new ArrayList(t.getCodes());
        origin = t;
    }

    public String getName() {
        return name;
    }

    /** The FSShape of each glyph. */
    public ArrayList getShapes() {
        return shapes;
    }

    /** The character code (an Integer) of each glyph. */
    public ArrayList getCodes() {
        return codes;
    }
}
