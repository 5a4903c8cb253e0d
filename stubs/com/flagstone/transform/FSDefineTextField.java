/*
 * FSDefineTextField: defines a text field: its bounds, font, height, color and first text.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.text.DefineTextField;

public class FSDefineTextField extends FSDefineObject {
    private final FSBounds bounds;
    private final int fontIdentifier, fontHeight;
    private final FSColor color;
    private final String initialText;

    FSDefineTextField(DefineTextField t) {
        super(37, t.getIdentifier());
        bounds = FSBounds.from(t.getBounds());
        fontIdentifier = t.getFontIdentifier();
        fontHeight = t.getFontHeight();
        color = FSColor.from(t.getColor());
        initialText = t.getInitialText();
        origin = t;
    }

    public FSBounds getBounds() {
        return bounds;
    }

    public int getFontIdentifier() {
        return fontIdentifier;
    }

    /** The height of the text, in twips. */
    public int getFontHeight() {
        return fontHeight;
    }

    public FSColor getColor() {
        return color;
    }

    public String getInitialText() {
        return initialText;
    }
}
