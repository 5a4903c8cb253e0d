/*
 * Common contract for speech engines, which lets Talker and TalkerDialog drive any engine the same
 * way: set text, then start, stop or pause, and read or set voice, pitch, rate and volume.
 */
package com.t4l.audio.tts;

public interface TalkerInterface
{
    public void dispose();

    public void start();

    public void stop();

    public void pause();

    public float getPitch();

    public void setPitch( float pitch );

    public float getRate();

    public void setRate( float rate );

    public String getText();

    public void setText( String text );

    public String getVoice();

    public void setVoice( String voice );

    public float getVolume();

    public void setVolume( float volume );

    public String[] getVoices();

}
