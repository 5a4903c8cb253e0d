/*
 * FSSetBackgroundColor: the color behind the movie.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSSetBackgroundColor extends FSMovieObject {
    private final FSColor color;

    FSSetBackgroundColor(Background t) {
        super(9);
        color = FSColor.from(t.getColor());
        origin = t;
    }

    public FSColor getColor() {
        return color;
    }
}
