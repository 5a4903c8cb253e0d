/*
 * FSCharacter: a character of a text: the index of its glyph in the font and how far the pen moves after it (twips).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSCharacter {
    private final int glyphIndex, advance;

    FSCharacter(int glyphIndex, int advance) {
        this.glyphIndex = glyphIndex;
        this.advance = advance;
    }

    public int getGlyphIndex() {
        return glyphIndex;
    }

    public int getAdvance() {
        return advance;
    }
}
