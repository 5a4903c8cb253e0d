/*
 * FSDefineText2: defines a static text: runs of glyphs of fonts, placed by a transform.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.text.DefineText2;

import java.util.ArrayList;

public class FSDefineText2 extends FSDefineObject {
    private final FSCoordTransform transform;
    private final ArrayList objects;

    FSDefineText2(DefineText2 t) {
        super(33, t.getIdentifier());
        transform = FSCoordTransform.from(t.getTransform());
        objects = FSText.from(t.getSpans());
        origin = t;
    }

    public FSCoordTransform getTransform() {
        return transform;
    }

    /** The FSText runs. */
    public ArrayList getObjects() {
        return objects;
    }
}
