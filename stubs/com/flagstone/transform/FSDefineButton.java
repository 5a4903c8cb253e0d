/*
 * FSDefineButton: defines a button from the shapes of its states.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.button.DefineButton;

import java.util.ArrayList;

public class FSDefineButton extends FSDefineObject {
    private final ArrayList buttonRecords;

    FSDefineButton(DefineButton t) {
        super(7, t.getIdentifier());
        buttonRecords = FSButton.from(t.getShapes());
        origin = t;
    }

    /** The FSButtons. */
    public ArrayList getButtonRecords() {
        return buttonRecords;
    }
}
