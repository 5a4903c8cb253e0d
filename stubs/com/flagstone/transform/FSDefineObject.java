/*
 * FSDefineObject: a movie object that defines something (a shape, an image, a sound ...) under an identifier.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public abstract class FSDefineObject extends FSMovieObject {
    int identifier;

    FSDefineObject(int type, int identifier) {
        super(type);
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }
}
