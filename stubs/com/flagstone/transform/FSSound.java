/*
 * FSSound: how a defined sound is played: mode 1 starts it, 2 stops it, 0 starts it unless it is playing; envelopes set its volume.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.coder.SWFDecoder;
import com.flagstone.transform.sound.Envelope;
import com.flagstone.transform.sound.SoundInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FSSound {
    private final int identifier, mode;
    private ArrayList envelopes = new ArrayList();

    public FSSound(int identifier, int mode) {
        this.identifier = identifier;
        this.mode = mode;
    }

    /** The FSEnvelope points. */
    public void setEnvelopes(ArrayList envelopes) {
        this.envelopes = envelopes;
    }

    SoundInfo toSoundInfo() {
        Envelope envelope = null;
        if (!envelopes.isEmpty()) {
            try {
                // Transform 3 makes an envelope only by decoding one; this decodes an empty one.
                envelope = new Envelope(new SWFDecoder(new ByteArrayInputStream(new byte[] { 0 })));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (Object e : envelopes)
                envelope.add(((FSEnvelope) e).toLevel());
        }
        SoundInfo info = new SoundInfo(identifier,
                mode == 1 ? SoundInfo.Mode.START : mode == 2 ? SoundInfo.Mode.STOP : SoundInfo.Mode.CONTINUE, 0,
                envelope);
        info.setLoopCount(null);
        return info;
    }
}
