/*
 * FSShowFrame: shows the frame built so far.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSShowFrame extends FSMovieObject {
    public FSShowFrame() {
        super(1);
    }

    MovieTag toTag() {
        return ShowFrame.getInstance();
    }
}
