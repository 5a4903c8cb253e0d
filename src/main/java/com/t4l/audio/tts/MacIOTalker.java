/*
 * Adapts MacIO's native speech calls to TalkerInterface. setText keeps the text in this object and
 * start passes that stored text to MacIO, so setText has to come first; stop and getVoice go
 * straight to MacIO.
 */
package com.t4l.audio.tts;

import com.t4l.mac.jni.MacIO;

import java.util.Hashtable;

public class MacIOTalker
    implements TalkerInterface
{
    private String text;

    private String voice;

    private float volume;

    private float pitch;

    private float rate;

    Hashtable voicehash = new Hashtable();

    public MacIOTalker()
    {
    }

    public void dispose()
    {

    }

    public float getPitch()
    {
        return 0;
    }

    public float getRate()
    {
        return 0;
    }

    public String getText()
    {
        return text;
    }

    public String getVoice()
    {
        // The name is fetched from MacIO on each call rather than read from the voice field.
        return MacIO.getDefaultVoice();
    }

    public String[] getVoices()
    {
        return null;
    }

    public float getVolume()
    {
        return 0;
    }

    public void pause()
    {

    }

    public void setPitch( float pitch )
    {

    }

    public void setRate( float rate )
    {

    }

    public void setText( String text )
    {
        this.text = text;
    }

    public void setVoice( String voice )
    {

    }

    public void setVolume( float volume )
    {

    }

    public void start()
    {
        // Speaks whatever setText last stored; before any setText call the text is still null.
        MacIO.startSpeakingString( text );
    }

    public void stop()
    {
        MacIO.stopSpeaking();
    }

}
