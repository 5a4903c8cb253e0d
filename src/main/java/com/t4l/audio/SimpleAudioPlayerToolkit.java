/*
 * Audio toolkit that plays clips through SimpleAudioPlayer backends inside an AudioPlaybackPlan
 * iteration. doPlay takes a queued or newly opened player, waits for the iteration to start, and
 * then starts the player on its own thread. A VolumeAdjuster listener recomputes the volume from
 * the wall clock during playback. Static tables map each file to its playing player and to the
 * last time stop was requested, so stop can reach a clip that doPlay started.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import javax.swing.JDialog;

/**
 * A class for managing audio playback using SimpleAudioPlayer.
 */
public class SimpleAudioPlayerToolkit extends BasicAudioToolkit
{
    public SimpleAudioPlayerToolkit()
    {
        // These suffixes go to the BasicAudioToolkit constructor and are used by isSupported in
        // getDataType.
        super(new String[]{"wav", "wave", "aif", "aiff"});
    }
            
    @Override
            public AudioToolkit.Type getDataType(AudioEntry audio)
    {
        // Any file not recognised as MIDI or by isSupported yields null, meaning this toolkit
        // assigns it no type.
        String suffix = MiscIO.getSuffix(audio.getFile());
        // MIDI files count as music.
        if("midi".equalsIgnoreCase(suffix) || "mid".equalsIgnoreCase(suffix))
            return AudioToolkit.Type.MUSIC;
        if(isSupported(audio.getFile()))
            return AudioToolkit.Type.SOUND;
        return null;
    }
    
    public void shutdown()
    {
    }
    
    @Override
            public double getNaturalDuration(AudioEntry audio) throws Exception
    {
        // The duration is never known.
        return -1;
    }
    
    /**
     * Shared by all instances and keyed by File. doPlay fills it so that stop can find the player
     * for a file.
     */
    private static Hashtable playingTable = new Hashtable();
    
    @Override
            public AudioEntry record(Component host)
            throws UnsupportedOperationException, UnsupportedEncodingException
    {
        JavaAudioApp cp = new JavaAudioApp();
        JDialog jd;
        // Any host that is not a Dialog is cast to Frame, so other component types throw
        // ClassCastException here.
        if(host instanceof Dialog)
            jd = new JDialog((Dialog)host);
        else
            jd = new JDialog((Frame)host);
        jd.setContentPane(cp);
        jd.pack();
        WindowManager.centerWindow(jd);
        // The dialog is modal so that the recording is finished when show returns.
        jd.setModal(true);
        jd.show();
        
        try
        {
            // Open the recorded file.
            AudioEntry e = new AudioEntry(cp.file);
            e.setName("Recorded Audio");
            return e;
        }
        catch(UnsupportedOperationException e)
        { throw e; }
        catch(UnsupportedEncodingException e)
        { throw e; }
        catch(Exception e)
        {
            // Failures other than the two declared types are wrapped so the method can keep its
            // narrower throws clause.
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        }
    }
    
    /**
     * Maps each File to the System.currentTimeMillis value from the latest stop call. Files never
     * stopped report 0.
     */
    private static Hashtable stopLastTable = new Hashtable();
    
    /**
     * Returns the last time that stop was called for a given audio file.
     */
    public static long stopLastCalledAt(AudioEntry e)
    {
        Long l = (Long) stopLastTable.get(e.getFile());
        if(l == null)
            return 0;
        else
            return l.longValue();
    }
    
    /**
     * Returns the last time that stop was called for a given audio file.
     */
    public static long stopLastCalledAt(File f)
    {
        Long l = (Long) stopLastTable.get(f);
        if(l == null)
            return 0;
        else
            return l.longValue();
    }
    
    public boolean stop(AudioEntry audio) throws Exception
    {
        if(audio == null)
            return false;
        
        long t = System.currentTimeMillis();
        // The stop time is recorded even when nothing is playing for this file.
        stopLastTable.put(audio.getFile(), new Long(t));
        
        SimpleAudioPlayer sap = (SimpleAudioPlayer)playingTable.get(audio.getFile());
        if(sap == null)
            return false;
        
        sap.stop();
        return true;
    }

    /**
     * Maps each AudioEntry to a player opened ahead of time, so doPlay can skip the lookup.
     */
    private final Hashtable soundQueue = new Hashtable();
    public void clearQueue()
    { soundQueue.clear(); }

    /**
     * Add an audio entry to the queue. Attempt to open a player for it now.
     */
    public boolean queueClip(AudioEntry audio)
    {
        try
        {
            SimpleAudioPlayer player = SimpleAudioPlayer.getAudioPlayer(audio.getFile());
            // Any failure, including getAudioPlayer throwing, reports false instead of
            // propagating.
            if(player == null)
                return false;
            
            soundQueue.put(audio, player);
            return true;
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    public void removeFromQueue(AudioEntry audio)
    {
        // Removing an entry also disposes its player, so a queued player is never left open after
        // removal.
        SimpleAudioPlayer player = (SimpleAudioPlayer)soundQueue.remove(audio);
        if(player == null)
            return;
        
        try {
            player.dispose();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isQueued(AudioEntry audio)
    {
        return soundQueue.containsKey(audio);
    }
    
    private static class VolumeAdjuster extends BasicPlaybackIterationListener
    {
        /**
         * Held weakly, so the listener does not keep the player reachable.
         */
        WeakReference<SimpleAudioPlayer> playerRef;
        long startTime = System.currentTimeMillis();
        float clipStartTime;
        
        VolumeAdjuster(AudioEntry audio, SimpleAudioPlayer player, boolean includeDucking)
        {
            super(audio, includeDucking);
            playerRef = new WeakReference<SimpleAudioPlayer>(player);
            clipStartTime = audio.getClipStartTime().floatValue();
        }
        
        public void playbackUpdate(AudioPlaybackPlan.PlaybackIteration iteration,
                double audioTime,
                double audioTrackTime)
        {
            SimpleAudioPlayer player = playerRef.get();
            
            try {
                // Derive the audio time from the wall clock since playback started.
                long elapsed = System.currentTimeMillis() - startTime;
                // Ignores the passed-in time and uses the time elapsed since construction plus the
                // clip start. For example, 1500 ms elapsed with a clip start of 2 gives audioTime
                // 3.5.
                audioTime = elapsed / 1000F + clipStartTime;
                float volume = (float)volumeFunction.evaluate(audioTime);
                audioTrackTime = (float)(iteration.getAudioTrackTime(audioTime));
                // Ducking scales the base volume by a second curve that is evaluated at the track
                // time.
                if(duckingFunction != null)
                    volume *= duckingFunction.evaluate(audioTrackTime);
                player.setVolume(volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    protected AudioToolkit.Playback doPlay(
            final AudioEntry audio, AudioPlaybackPlan.PlaybackIteration iteration)
            throws UnsupportedOperationException, Exception
    {
        SimpleAudioPlayer player = null;
        try
        {
            player = (SimpleAudioPlayer)soundQueue.get(audio);
            if(player == null)
                player = SimpleAudioPlayer.getAudioPlayer(audio.getFile());
        }
        catch (Exception e)
        { throw e; }
        catch (Throwable e)
        { throw new Exception(e); }

        // The generic player plays through AudioUtilities, which would hand the clip back here.
        if(player == null || player instanceof SimpleAudioPlayer.GenericAudioPlayer)
            return AudioToolkit.BadPlayback.UNSUPPORTED;

        final VolumeAdjuster volumeAdjuster = new VolumeAdjuster(audio, player, iteration.includeDucking);

        try {
            // The listener is attached only after the iteration signals that this clip starts. A
            // premature stop returns before the player is started.
            iteration.blockUntilStarts(audio);
        } catch (AudioPlaybackPlan.PrematureStop stop) {
            return AudioToolkit.GoodPlayback.PREMATURE_STOP;
        }
        iteration.addPlaybackListener(volumeAdjuster);
        
        // Starts play on a new thread, so this method can block on the iteration instead of on the
        // player.
        player.start(false);
        playingTable.put(audio.getFile(), player);
        try {
            iteration.blockUntilFinished(audio);
        } catch (AudioPlaybackPlan.PrematureStop stop) {
            // The listener is removed on both exit paths, so no further volume updates reach this
            // player.
            iteration.removePlaybackListener(volumeAdjuster);
            return AudioToolkit.GoodPlayback.PREMATURE_STOP;
        }
        iteration.removePlaybackListener(volumeAdjuster);

        return AudioToolkit.GoodPlayback.SUCCESSFUL;
    }
}
