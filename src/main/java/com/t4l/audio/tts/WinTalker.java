package com.t4l.audio.tts;

import com.tellavik.ChantNumberProperty;
import com.tellavik.ChantStringProperty;
import com.tellavik.JChantTTS;
import com.tellavik.JChantTTSEngine;
import com.tellavik.JChantTTSEvents;
import com.t4l.io.MiscIO;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * Pitch, rate and volume are cached in fields so they can be reapplied after a voice change resets
 * them in the engine.
 */
public class WinTalker extends JFrame implements TalkerInterface, JChantTTSEvents {

    private JChantTTS mySynthesizer;
    private int APIval;
    private String text;
    private String voice;
    private float volume;
    private float pitch;
    private float rate;

    public WinTalker() {
        // Initialize the Text-to-Speech system
        init();
    }

    private void init() {

        // This is the synthesizer
        mySynthesizer = new JChantTTS(false);

        // This is the owner name
        mySynthesizer.setStringProperty (
            /* Property code name/ID */ 10,
            /* Property value        */ "LICENSE_OWNER_PLACEHOLDER");

        // This is the fingerprint
        mySynthesizer.setStringProperty (
            /* Property code name/ID */ 19,
            /* Property value        */ "LICENSE_FINGERPRINT_PLACEHOLDER");

        // Next, get an engine
        JChantTTSEngine myEngine = mySynthesizer.getChantTTSEngine (0);
        // Get the API version for this engine
        APIval = myEngine.getAPI();

        // Cache the engine's current volume, rate and pitch
        getVolume();
        getRate();
        getPitch();

        // Make a thread to dispose of speech engine when application ends
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                dispose();
            }
        });
    }

    public void dispose() {
        // Get rid of Text-to-Speech playback
        if (null != mySynthesizer) {
            try {
                stop();
                // mySynthesizer is not cleared after finalize, so the null checks elsewhere do not
                // trigger a re-init after dispose.
                mySynthesizer.finalize();
            } catch (Exception e) {
            }
        }

    }

    public void start() {

        // Re-init the engine, in case it got dumped by the end of the application
        if (null == mySynthesizer) {
            init();
        }

        String ttsString = getText();
        // Need to strip out the \"
        ttsString = MiscIO.replaceText(ttsString, "\"", "");

        // Now translate the passed String into the desired voice
        mySynthesizer.startPlayback(ttsString);
    }

    public void stop() {
        if (null == mySynthesizer) {
            return;
        }
        mySynthesizer.stopPlayback();
    }

    public void pause() {
        if (null == mySynthesizer) {
            return;
        }
        mySynthesizer.pausePlayback();
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getVoice() {
        // Ensure that API is initted
        if (null == mySynthesizer) {
            init();
        }

        // Extract from API
        voice = mySynthesizer.getStringProperty(ChantStringProperty.CSPEngine); /* Voice ID */

        // Return the voice ID
        return voice;
    }

    public void setVoice(String voice) {
        // Ensure that API is initted
        if (null == mySynthesizer) {
            init();
        }

        // Now install the voice
        if (null != voice) {
            // Store
            this.voice = voice;

            // Install
            mySynthesizer.setStringProperty(ChantStringProperty.CSPEngine /* Property code name/ID */, voice
/* Property value */);

            // Reapply the current volume, rate and pitch
            setVolume(this.volume);
            setRate(this.rate);
            setPitch(this.pitch);
        }
    }

    public float getVolume() {
        // Ensure that API is inited
        if (null == mySynthesizer) {
            init();
        }

        // Need 0-100, but want 0-1
        volume = mySynthesizer.getNumberProperty(ChantNumberProperty.CNPVolumeNorm) * 0.01f;

        // Return volume
        return volume;
    }

    public void setVolume(float vol) {
        // Ensure that API is inited
        if (null == mySynthesizer) {
            init();
        }

        // Want 0-100, but passed 0-1
        this.volume = vol;
        // Truncates toward zero, so 0.755 becomes 75; values outside 0 to 1 are passed through
        // unclamped.
        int scaleVol = (int) (100.0f * vol);
        mySynthesizer.setNumberProperty(ChantNumberProperty.CNPVolumeNorm /* Property code name/ID */, scaleVol /* Property value */);
    }

    public float getPitch() {
        // Ensure that API is inited
        if (null == mySynthesizer) {
            init();
        }

        // Special case: this API has no pitch support
        if (this.APIval == 7) {
            return -1.0f;
        }

        // Scale the engine's pitch value to 0-1
        pitch = mySynthesizer.getNumberProperty(ChantNumberProperty.CNPPitch) * (1.0f / 65356.0f);

        // Return pitch
        return pitch;
    }

    public void setPitch(float pitch) {
        // Ensure that API is inited
        if (null == mySynthesizer) {
            init();
        }

        // Special case: this API has no pitch support
        if (this.APIval == 7) {
            return;
        }

        // Scale the passed 0-1 value to the engine's pitch range
        this.pitch = pitch;
        int scalePitch = (int) (65356.0f * pitch);
        mySynthesizer.setNumberProperty(ChantNumberProperty.CNPPitch /* Property code name/ID */, scalePitch /* Property value */);
    }

    public float getRate() {
        // Ensure that API is inited
        if (null == mySynthesizer) {
            init();
        }

        // Need 0-30, but want .5-2
        rate = (mySynthesizer.getNumberProperty(ChantNumberProperty.CNPSpeedNorm) * 0.05f) + 0.5f;

        // Return rate
        return rate;
    }

    public void setRate(float rate) {
        // Ensure that API is inited
        if (null == mySynthesizer) {
            init();
        }

        // Want 0-30, but passed .5-2
        this.rate = rate;
        // Maps 0.5 to 0, 1.0 to 10 and 2.0 to 30; the cast truncates before subtracting, so 0.52
        // becomes 10 - 10 = 0.
        int scaleRate = (int) (20.0f * rate) - 10;
        mySynthesizer.setNumberProperty(ChantNumberProperty.CNPSpeedNorm /* Property code name/ID */, scaleRate /* Property value */);
    }

    public void hasEvent(Object arg0, Object arg1) {
    }

    public String[] getVoices() {
        // Ensure that API is inited
        if (null == mySynthesizer) {
            init();
        }

        // Create a List
        Vector vEngines = new Vector();

        // Enumerate the engines and add them
        int engineResourceType = 18;	// Resource type ID/codename
        int blanksAllowedFlag = 0;	// Return the number of engines
        // Each index below this count is fetched as an engine, and its engine name is listed as a
        // voice.
        int numberOfEngines = mySynthesizer.getResourceCount(engineResourceType, blanksAllowedFlag);

        // Enum them all
        for (int i = 0; i < numberOfEngines; i++) {
            // Get the engine
            JChantTTSEngine myEngine = mySynthesizer.getChantTTSEngine(i);
            vEngines.add(myEngine.getEngine());

        }

        // Return the array
        return (String[]) vEngines.toArray(new String[vEngines.size()]);
    }
}
