/*
 * FSSoundConstructor: reads a WAV or MP3 file and defines it as a sound of a movie.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.util.sound.SoundDecoder;
import com.flagstone.transform.util.sound.SoundRegistry;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class FSSoundConstructor {
    private SoundDecoder decoder;
    private DefineSound sound;

    public FSSoundConstructor() {
    }

    public FSSoundConstructor(String fileName) throws IOException, DataFormatException {
        setSound(fileName);
    }

    /** Reads the sound of a file named ".wav" or ".mp3". */
    public void setSound(String fileName) throws IOException, DataFormatException {
        String name = fileName.toLowerCase();
        String type = name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".mp3") ? "audio/mpeg" : null;
        if (type == null)
            throw new DataFormatException("Not a WAV or MP3 file: " + fileName);
        SoundDecoder d = SoundRegistry.getSoundProvider(type);
        d.read(new File(fileName));
        sound = d.defineSound(0);
        decoder = d;
    }

    private DefineSound sound() {
        if (sound == null)
            throw new IllegalStateException("No sound has been read");
        return sound;
    }

    public FSDefineSound defineSound(int identifier) throws IOException, DataFormatException {
        sound();
        return (FSDefineSound) FSMovie.fromTag(decoder.defineSound(identifier));
    }

    /** The SWF sound format: 0 native PCM, 1 ADPCM, 2 MP3, 3 PCM. */
    public int getFormat() {
        return sound().getFormat().getValue();
    }

    /** Samples a second. */
    public int getSampleRate() {
        return sound().getRate();
    }

    /** Bytes a sample. */
    public int getSampleSize() {
        return sound().getSampleSize();
    }

    public int getSamplesPerChannel() {
        return sound().getSampleCount();
    }
}
