/*
 * FSDefineShape: defines a shape (SWF tag DefineShape) from its bounds, fill styles, line styles and outline.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.shape.DefineShape;

import java.util.ArrayList;

public class FSDefineShape extends FSDefineObject {
    private final FSBounds bounds;
    private final ArrayList fillStyles, lineStyles;
    private final FSShape shape;

    FSDefineShape(int identifier, FSBounds bounds, ArrayList fillStyles, ArrayList lineStyles, FSShape shape) {
        super(2, identifier);
        this.bounds = bounds;
        this.fillStyles = fillStyles;
        this.lineStyles = lineStyles;
        this.shape = shape;
    }

    static FSDefineShape from(DefineShape t) {
        FSDefineShape r = new FSDefineShape(t.getIdentifier(), FSBounds.from(t.getBounds()), FSFillStyle.from(t.getFillStyles()),
                FSLineStyle.from(t.getLineStyles()), FSShape.from(t.getShape()));
        r.origin = t;
        return r;
    }

    public ArrayList getFillStyles() {
        return fillStyles;
    }

    public ArrayList getLineStyles() {
        return lineStyles;
    }

    public FSShape getShape() {
        return shape;
    }
}
