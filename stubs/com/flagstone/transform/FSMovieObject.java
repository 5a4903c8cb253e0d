/*
 * FSMovieObject: an object of a movie, a SWF tag, with its tag type.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public abstract class FSMovieObject {
    private final int type;
    /** The tag this object was decoded from, or null for one made by the program. */
    MovieTag origin;

    FSMovieObject(int type) {
        this.type = type;
    }

    /** The SWF tag type, such as 1 for ShowFrame or 26 for PlaceObject2. */
    public int getType() {
        return type;
    }

    /** The tag that encodes this object; those that are only ever read give back their origin. */
    MovieTag toTag() {
        // Objects built by the program throw here; Transform 2 encodes any object.
        if (origin == null)
            throw new IllegalStateException(getClass().getSimpleName() + " cannot be encoded");
        return origin;
    }

    public String toString() {
        return getClass().getSimpleName() + (origin != null ? ": " + origin : "");
    }
}
