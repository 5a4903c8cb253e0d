/*
 * FSDefineSound: defines a sound, made by FSSoundConstructor.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.DefineSound;

public class FSDefineSound extends FSDefineObject {
    FSDefineSound(DefineSound t) {
        super(14, t.getIdentifier());
        origin = t;
    }
}
