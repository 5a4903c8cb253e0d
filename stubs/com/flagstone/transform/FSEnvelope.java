/*
 * FSEnvelope: a point of the volume envelope of a sound: the sample it applies from and the levels (0 to 32768) of the left and right channels.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.Envelope;

public class FSEnvelope {
    private final int mark, left, right;

    public FSEnvelope(int mark, int left, int right) {
        this.mark = mark;
        this.left = left;
        this.right = right;
    }

    Envelope.Level toLevel() {
        return new Envelope.Level(mark, left, right);
    }
}
