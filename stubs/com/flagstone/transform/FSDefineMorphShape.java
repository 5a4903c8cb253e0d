/*
 * FSDefineMorphShape: defines a shape that morphs from a start outline to an end outline.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.shape.DefineMorphShape;

import java.util.ArrayList;

public class FSDefineMorphShape extends FSDefineObject {
    private final ArrayList fillStyles, lineStyles;
    private final FSShape startShape;

    FSDefineMorphShape(DefineMorphShape t) {
        super(46, t.getIdentifier());
        fillStyles = FSFillStyle.from(t.getFillStyles());
        lineStyles = FSLineStyle.from(t.getLineStyles());
        startShape = FSShape.from(t.getShape());
        origin = t;
    }

    public ArrayList getFillStyles() {
        return fillStyles;
    }

    public ArrayList getLineStyles() {
        return lineStyles;
    }

    public FSShape getStartShape() {
        return startShape;
    }
}
