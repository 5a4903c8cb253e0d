/*
 * FSDefineMovieClip: defines a movie clip, a movie of its own objects.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.movieclip.DefineMovieClip;

import java.util.ArrayList;

public class FSDefineMovieClip extends FSDefineObject {
    private final ArrayList objects;

    FSDefineMovieClip(DefineMovieClip t, com.t4l.error.ErrorHandler handler) {
        super(39, t.getIdentifier());
        objects = FSMovie.from(t.getObjects(), handler, this);
        origin = t;
    }

    /** The clip's objects, as those of an FSMovie. */
    public ArrayList getObjects() {
        return objects;
    }
}
