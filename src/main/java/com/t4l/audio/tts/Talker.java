/*
 * Picks one speech engine at construction and forwards every TalkerInterface call to it: the
 * Windows JNI talker on XP or Vista, the MacIO talker on a Mac, and FreeTTS when none of those
 * applies or the chosen engine gives no voice name. Any error during selection is logged and
 * rethrown as IllegalArgumentException, which TTS catches to mark speech unavailable.
 */
package com.t4l.audio.tts;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

public class Talker
    implements TalkerInterface
{
    TalkerInterface talker;

    boolean isInitialized = false;

    public Talker()
    {
        try
        {
            long s = System.currentTimeMillis();

            String voice = null;
            if( OSTricks.OperatingSystem.WIN_XP.equals( OSTricks.getOS() ) )
            {
                talker = new WinJNITalker();
                // getVoice forwards to the engine just created, so its result also tests that the
                // engine works; a null name sends control to the FreeTTS fallback below.
                voice = getVoice();
            }
            else if( OSTricks.OperatingSystem.WIN_VISTA.equals( OSTricks.getOS() ) )
            {
                talker = new WinJNITalker();
                voice = getVoice();
            }
            else if( OSTricks.usingMac )
            {
                talker = new MacIOTalker();
                voice = getVoice();
            }

            // if everything else in a platform fails fall back on FreeTTS
            if( voice == null )
            {
                if( talker != null )
                {
                    // The rejected engine is disposed before FreeTTS replaces it.
                    talker.dispose();
                }
                talker = new FreeTTSTalker();
                voice = getVoice();
            }

            String t = "Talker Initialized Voice: \"" + voice + "\"";

            // report the initialization time when debugging
            if( Debugger.isDebugging() )
            {
                t += " " + ( System.currentTimeMillis() - s ) + "ms";
            }

            System.out.println( t );

            // Reached only when an engine was set up without throwing, so every instance the
            // constructor returns reports true.
            isInitialized = true;
        }
        catch( Throwable e )
        {
            ErrorManager.println( e );
            // The cause goes only to ErrorManager; the thrown exception carries a fixed message.
            throw new IllegalArgumentException( "Error trying to initialize Text to Speech on this system." );
        }
    }

    public boolean isInitialized()
    {
        return isInitialized;
    }

    public void dispose()
    {
        talker.dispose();
    }

    public void start()
    {
        talker.start();
    }

    public void stop()
    {
        if( talker != null )
        {
            talker.stop();
        }
    }

    public void pause()
    {
        talker.pause();
    }

    public float getPitch()
    {
        return talker.getPitch();
    }

    public void setPitch( float pitch )
    {
        talker.setPitch( pitch );
    }

    public float getRate()
    {
        return talker.getRate();
    }

    public void setRate( float rate )
    {
        talker.setRate( rate );
    }

    public String getText()
    {
        return talker.getText();
    }

    public void setText( String text )
    {
        talker.setText( text );
    }

    public String getVoice()
    {
        return talker.getVoice();
    }

    public void setVoice( String voice )
    {
        talker.setVoice( voice );
    }

    public float getVolume()
    {
        return talker.getVolume();
    }

    public void setVolume( float volume )
    {
        talker.setVolume( volume );
    }

    public String[] getVoices()
    {
        return talker.getVoices();
    }
}
