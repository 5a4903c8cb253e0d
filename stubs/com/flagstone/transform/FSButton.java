/*
 * FSButton: a shape of a button in some of its states (bits: 1 up, 2 over, 4 down, 8 the area that reacts).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.button.ButtonShape;
import com.flagstone.transform.button.ButtonState;

import java.util.ArrayList;
import java.util.List;

public class FSButton {
    private final int state, identifier;
    private final FSCoordTransform transform;
    private final FSColorTransform colorTransform;

    private FSButton(ButtonShape s) {
        int bits = 0;
        for (ButtonState b : s.getState())
            bits |= b == ButtonState.UP ? 1 : b == ButtonState.OVER ? 2 : b == ButtonState.DOWN ? 4 : 8;
        state = bits;
        identifier = s.getIdentifier();
        transform = FSCoordTransform.from(s.getTransform());
        colorTransform = FSColorTransform.from(s.getColorTransform());
    }

    static ArrayList from(List<ButtonShape> shapes) {
        ArrayList r = new ArrayList();
        for (ButtonShape s : shapes)
            r.add(new FSButton(s));
        return r;
    }

    public int getState() {
        return state;
    }

    public int getIdentifier() {
        return identifier;
    }

    public FSCoordTransform getTransform() {
        return transform;
    }

    public FSColorTransform getColorTransform() {
        return colorTransform;
    }
}
