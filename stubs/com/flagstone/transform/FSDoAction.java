/*
 * FSDoAction: actions to run when the frame is shown.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import java.util.ArrayList;

public class FSDoAction extends FSMovieObject {
    private final ArrayList actions;

    FSDoAction(DoAction t) {
        super(12);
        actions = FSAction.from(t.getActions());
        origin = t;
    }

    /** The FSActions. */
    public ArrayList getActions() {
        return actions;
    }
}
