/*
 * Static entry point to one shared Talker, built on first need: each call runs initialize while no
 * talker exists, then either forwards to the talker or returns a fallback (-1 for pitch, rate and
 * volume, an empty string or an empty array otherwise). Once the Talker constructor throws, failed
 * stays set and initialize returns at once, so no further attempt is made. setText passes text
 * through TTSUtils.badwordFilter before the talker sees it.
 */
package com.t4l.audio.tts;

public class TTS
{
    static Talker talker;

    /**
     * Set only when construction throws; nothing here clears it.
     */
    static boolean failed = false;

    public static void initialize()
    {
        if( failed ) return;
        try
        {
            talker = new Talker();
        }
        catch( Exception e )
        {
            failed = true;
            return;
        }

        // A talker that reports it is not initialized is dropped without setting failed, so the
        // next call tries to build one again.
        if( !talker.isInitialized() )
            talker = null;
    }

    public static boolean isAvailable()
    {
        if( talker == null ) initialize();

        return ( talker != null );
    }

    public static void dispose()
    {
        // This does not initialize, and talker keeps its reference afterwards, so later calls
        // still forward to the disposed talker.
        if( talker != null )
        {
            talker.dispose();
        }
    }

    public static void start()
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            talker.start();
        }
    }

    public static void stop()
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            talker.stop();
        }
    }

    public static void pause()
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            talker.pause();
        }
    }

    public static float getPitch()
    {
        if( talker == null ) initialize();

        if( talker == null )
        {
            // -1 is below any real level, which lets callers tell "no speech" apart from an actual
            // value.
            return -1f;
        }
        return talker.getPitch();
    }

    public static void setPitch( float pitch )
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            talker.setPitch( pitch );
        }
    }

    public static float getRate()
    {
        if( talker == null ) initialize();

        if( talker == null )
        {
            return -1f;
        }
        return talker.getRate();
    }

    public static void setRate( float rate )
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            talker.setRate( rate );
        }
    }

    public static String getText()
    {
        if( talker == null ) initialize();

        if( talker == null )
        {
            return "";
        }
        return talker.getText();
    }

    public static void setText( String text )
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            // Listed words are removed here, so getText afterwards returns the filtered form: "Hi
            // there" comes back as " Hi there".
            talker.setText( TTSUtils.badwordFilter( text ) );
        }
    }

    public static String getVoice()
    {
        if( talker == null ) initialize();

        if( talker == null )
        {
            return "";
        }
        return talker.getVoice();
    }

    public static void setVoice( String voice )
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            talker.setVoice( voice );
        }
    }

    public static float getVolume()
    {
        if( talker == null ) initialize();

        if( talker == null )
        {
            return -1f;
        }
        return talker.getVolume();
    }

    public static void setVolume( float volume )
    {
        if( talker == null ) initialize();

        if( talker != null )
        {
            talker.setVolume( volume );
        }
    }

    public static String[] getVoices()
    {
        if( talker == null ) initialize();

        if( talker == null )
        {
            return new String[] {};
        }
        return talker.getVoices();
    }
}
