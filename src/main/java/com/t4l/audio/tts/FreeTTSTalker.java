package com.t4l.audio.tts;

import com.sun.speech.freetts.FreeTTSSpeakable;
import com.sun.speech.freetts.FreeTTSSpeakableImpl;
import com.sun.speech.freetts.OutputQueue;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;

/**
 * Speaks through FreeTTS, with a watcher thread that performs each utterance off the caller's
 * thread. Pitch, rate and volume report 0 and their setters and setVoice do nothing, so the voice
 * is always the default one.
 */
public class FreeTTSTalker
    implements TalkerInterface
{

    // a class that watches the ttsSpeak boolean and says whatever is in the text
    // field to the default allocated voice.
    Runnable ttsRunnable = new Runnable()
    {
        public void run()
        {
            // Polls forever. The thread is never stopped, so it outlives dispose().
            while (true)
            {
                // ttsSpeak is set by start() on another thread and is not volatile, so this loop
                // may be slow to see the change.
                if( ttsSpeak )
                {
                    // Cleared before speaking, so a failed utterance is dropped rather than retried
                    // on every poll, and a start() that comes while this one speaks is kept.
                    ttsSpeak = false;
                    try
                    {
                        // cancel the low level talker
                        if( speakable != null )
                            speakable.cancelled();

                        // Get and allocate the voice
                        Voice ttsVoice = getDefaultVoice();
                        // A fresh voice is fetched and allocated for every utterance, because
                        // stop() deallocates the previous one.
                        ttsVoice.allocate();
                        voice = ttsVoice;

                        speakable = new FreeTTSSpeakableImpl( text );
                        // Blocks until the utterance finishes or is cancelled, so only one
                        // utterance plays at a time.
                        voice.speak( speakable );
                    }
                    catch( Throwable t )
                    {

                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep( 100 );
                    }
                    catch( InterruptedException e )
                    {
                        Thread.yield();
                    }
                }
            }
        }
    };

    /**
     * Created when the instance is created but only started in the constructor.
     */
    Thread talkerThread = new Thread( ttsRunnable, "TTS-Watcher" );

    String text;

    Voice voice;

    // handy speakable to allow for tricks like stopping speech.
    FreeTTSSpeakable speakable;

    public FreeTTSTalker()
    {
        // The FreeTTS jar holds the kevin voices but names no voice directory; unless the run names its own, name it here.
        if( System.getProperty( "freetts.voices" ) == null ) System.setProperty( "freetts.voices", "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory" );
        // Started before the first voice is allocated. A start() that arrives this early still
        // works, because the runnable allocates its own voice.
        talkerThread.start();

        // If no voice exists, getDefaultVoice() returns null and allocate() throws. Talker catches
        // that and reports the failure.
        voice = getDefaultVoice();
        voice.allocate();
    }

    /**
     * Prefers "kevin16" and otherwise takes the first registered voice. Returns null when no
     * voices are registered.
     */
    private Voice getDefaultVoice()
    {
        VoiceManager voiceManager = VoiceManager.getInstance();
        Voice v = null;

        if( voiceManager.contains( "kevin16" ) )
        {
            v = voiceManager.getVoice( "kevin16" );
        }
        else
        {
            String[] voices = getVoices();
            if( ( voices != null ) && ( voices.length > 0 ) )
            {
                v = voiceManager.getVoice( voices[0] );
            }
        }
        return v;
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
        // Throws NullPointerException if voice is null, which the constructor makes impossible
        // once it has completed.
        return voice.getName();
    }

    public String[] getVoices()
    {
        VoiceManager voiceManager = VoiceManager.getInstance();
        Voice[] voices = voiceManager.getVoices();

        String[] names = new String[voices.length];
        for( int i = 0; i < names.length; i++ )
        {
            names[i] = voices[i].getName();
        }
        return names;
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

    private boolean ttsSpeak = false;

    /**
     * Cancels any utterance in progress, then only raises the flag. The watcher thread picks it up
     * within about 100 ms and speaks whatever text holds at that moment.
     */
    public void start()
    {
        if( voice != null )// cancel the current utterance
            stop();

        // speak the current contents of the text field
        ttsSpeak = true;
    }

    public void stop()
    {
        // cancel the low level talker
        if( speakable != null )
            speakable.cancelled();

        // The voice is deallocated here, so the watcher must allocate a new one before it can
        // speak again.
        if( voice != null && voice.isLoaded() )
        {
            OutputQueue oq = voice.getOutputQueue();

            if( oq != null )
                oq.removeAll();

            voice.endBatch();
            voice.deallocate();
        }
    }
}
