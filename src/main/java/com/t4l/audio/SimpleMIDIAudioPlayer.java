/*
 * Plays MIDI files through javax.sound.midi. Each play call closes any previous sequencer and
 * synthesizer, loads a fresh Sequence from the file and opens a new Sequencer. When the sequencer
 * is not itself a Synthesizer, it is wired to the default one; then tempo and optional start and
 * loop points are applied before starting and notifying listeners. stop closes and nulls both
 * objects, so isPlaying reports false and the volume methods do nothing until the next play.
 * Volume is read and written through MIDI controller 7 on each channel, and only when the
 * sequencer is a Synthesizer.
 */
package com.t4l.audio;

import com.t4l.SystemConfiguration;
import com.t4l.io.MiscIO;

import java.io.File;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public class SimpleMIDIAudioPlayer extends SimpleAudioPlayer
{
    /**
     * Matches on the file suffix "mid" or "midi", case-insensitively.
     */
    public static boolean supportsFile(File file)
    {
        String type = MiscIO.getFileType(file, true);
        return type.equalsIgnoreCase("mid") || type.equalsIgnoreCase("midi");
    }



    Sequence sequence = null;
    Sequencer sm_sequencer = null;
    Synthesizer sm_synthesizer = null;

    /**
     * Only stores the file; nothing is loaded until play.
     */
    public SimpleMIDIAudioPlayer(File file) throws Exception
    {
        setFile(file);
    }

    /**
     * Holds nothing to release here; stop closes the sequencer and synthesizer.
     */
    public void dispose() throws Exception
    {
    }

    /* Gets the volume of the channel
     *
     * @return the playback volume
     */
    public float getVolume()
    {
        // Returns 0 before the first play and after stop.
        if (sm_sequencer == null)
        {
            return 0f;
        }
        // Averages controller 7 over all channels, scaled from 0–127 to 0–1; for example, two
        // channels at 127 and 0 give 0.5. A sequencer that is not a Synthesizer yields 0 even
        // while playing.
        if (sm_sequencer instanceof Synthesizer)
        {
            Synthesizer synthesizer = (Synthesizer) sm_sequencer;
            MidiChannel[] channels = synthesizer.getChannels();
            double gain = 0F;
            for (int i = 0; i < channels.length; i++)
            {
                gain += channels[i].getController(7) / 127.0;
            }
            return (float) gain / channels.length;
        }
        return 0;
    }

    public boolean isPlaying()
    {
        return sm_sequencer != null && sm_sequencer.isRunning();
    }

    public void play() throws Exception
    {
        doPlay(null, null, 1.0f);
    }

    public void play(float audioStartTime, float audioDuration, float rate) throws Exception
    {
        // The values are boxed so doPlay can tell given bounds apart from the null passed by the
        // no-argument play.
        doPlay(new Float(audioStartTime), new Float(audioDuration), rate);
    }

    private void doPlay(Float audioStartTime, Float audioDuration, float rate) throws Exception
    {
        if (sm_sequencer != null)
            sm_sequencer.close();
        if (sm_synthesizer != null)
            sm_synthesizer.close();
        sm_synthesizer = null;
        sequence = MidiSystem.getSequence(file);

        // On Java versions above 1.4, the sequencer is requested unconnected and is wired to a
        // synthesizer below; earlier versions use the default connected sequencer.
        if (SystemConfiguration.getJavaVersion() > 1.4f)
            sm_sequencer = MidiSystem.getSequencer(false);
        else
            sm_sequencer = MidiSystem.getSequencer();

        sm_sequencer.open();
        sm_sequencer.setSequence(sequence);
        // If no synthesizer is available, the error is printed and the sequencer still starts
        // without that routing.
        if (!(sm_sequencer instanceof Synthesizer))
        {
            try
            {
                sm_synthesizer = MidiSystem.getSynthesizer();
                sm_synthesizer.open();
                Receiver synthReceiver
                        = sm_synthesizer.getReceiver();
                Transmitter seqTransmitter = sm_sequencer.getTransmitter();
                seqTransmitter.setReceiver(synthReceiver);
            }
            catch (MidiUnavailableException e)
            {
                e.printStackTrace();
            }
        }

        // The tempo factor scales speed; for example, a rate of 2.0 plays twice as fast.
        sm_sequencer.setTempoFactor(rate);

        if (audioStartTime != null)
        {
            // The start in seconds becomes start × 1000 for the loop start point and start ×
            // 1000000 for the microsecond position; for example, 1.5 gives 1500 and 1500000.
            sm_sequencer.setLoopStartPoint((long) (audioStartTime * 1000));
            sm_sequencer.setMicrosecondPosition((long) (audioStartTime * 1000000));
        }
        if (audioDuration != null)
        {
            // The end point uses (start + duration) × 1000. A loop count of 1 makes playback jump
            // back from the end point to the start point once.
            sm_sequencer.setLoopEndPoint((long) ((audioStartTime + audioDuration) * 1000));
            sm_sequencer.setLoopCount(1);
        }

        sm_sequencer.start();
        fireChangeListeners();
    }

    /* Sets the volume of the channel
     *
     * @param volume the playback volume
     */
    public void setVolume(float volume)
    {
        if (sm_sequencer == null)
        {
            return;
        }
        // Writes volume × 127, truncated, to controller 7 of every channel; for example, 0.5 gives
        // 63.
        if (sm_sequencer instanceof Synthesizer)
        {
            Synthesizer synthesizer = (Synthesizer) sm_sequencer;
            MidiChannel[] channels = synthesizer.getChannels();
            double gain = volume;
            for (int i = 0; i < channels.length; i++)
            {
                channels[i].controlChange(7, (int) (gain * 127d));
            }
        }
    }

    @Override
    public void stop() throws Exception
    {
        // Closing and nulling both objects is what makes isPlaying false and the volume calls
        // no-ops afterwards.
        if (sm_sequencer != null)
        {
            sm_sequencer.close();
            sm_sequencer = null;
        }
        if (sm_synthesizer != null)
        {
            sm_synthesizer.close();
            sm_synthesizer = null;
        }
        fireChangeListeners();
    }
}
