/*
 * Routes text and start/stop requests to native WinJNI speech. Only text, start, stop and the
 * voice query reach native code: the other setters do nothing and pitch, rate and volume always
 * read 0.
 */
package com.t4l.audio.tts;

import com.t4l.util.jni.WinJNI;

public class WinJNITalker implements TalkerInterface {

    private String text;

    public WinJNITalker() {
        // Invoke the function to initialize voices
        WinJNI.startSpeakingString("");
    }

    public void dispose() {
    }

    public float getPitch() {
        return 0f;
    }

    public float getRate() {
        return 0f;
    }

    public String getText() {
        return text;
    }

    public String getVoice() {
        // Always reports the native default voice, since setVoice stores nothing.
        return WinJNI.getDefaultVoice();
    }

    public float getVolume() {
        return 0f;
    }

    public void pause() {
    }

    public void setPitch(float pitch) {
    }

    public void setRate(float rate) {
    }

    public void setText(String txt) {
        text = txt;
    }

    public void setVoice(String voice) {
    }

    public void setVolume(float volume) {
    }

    public void start() {
        // Ensure that there is some text
        if (null != text) {
            WinJNI.startSpeakingString(text);
        }
    }

    public void stop() {
        WinJNI.stopSpeaking();
    }

    public String[] getVoices() {
        return null;
    }
}
