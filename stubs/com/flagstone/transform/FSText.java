/*
 * FSText: a run of characters of a static text, with the font, height, color and offsets it sets (Integer.MIN_VALUE, or identifier 0, when it sets none).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.text.GlyphIndex;
import com.flagstone.transform.text.TextSpan;

import java.util.ArrayList;
import java.util.List;

public class FSText {
    private final int identifier, height, offsetX, offsetY;
    private final FSColor color;
    private final ArrayList characters = new ArrayList();

    private FSText(TextSpan s) {
        identifier = s.getIdentifier() == null ? 0 : s.getIdentifier().intValue();
        height = value(s.getHeight());
        offsetX = value(s.getOffsetX());
        offsetY = value(s.getOffsetY());
        color = FSColor.from(s.getColor());
        for (GlyphIndex g : s.getCharacters())
            characters.add(new FSCharacter(g.getGlyphIndex(), g.getAdvance()));
    }

    private static int value(Integer i) {
        return i == null ? Integer.MIN_VALUE : i.intValue();
    }

    static ArrayList from(List<TextSpan> spans) {
        ArrayList r = new ArrayList();
        for (TextSpan s : spans)
            r.add(new FSText(s));
        return r;
    }

    /** The font, or 0 when the run keeps the one before. */
    public int getIdentifier() {
        return identifier;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public FSColor getColor() {
        return color;
    }

    /** The FSCharacters. */
    public ArrayList getCharacters() {
        return characters;
    }
}
