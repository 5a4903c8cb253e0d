/*
 * FSStartSound: starts or stops a defined sound.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.StartSound;

public class FSStartSound extends FSMovieObject {
    private final FSSound sound;

    public FSStartSound(FSSound sound) {
        super(15);
        this.sound = sound;
    }

    MovieTag toTag() {
        return origin != null ? origin : new StartSound(sound.toSoundInfo());
    }
}
