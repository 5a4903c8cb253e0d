package com.t4l.audio;

import com.t4l.awt.MiscAWT;

import java.io.File;

/**
 * A class for managing audio playback. A shared instance is available
 * as "commonManager".
 */
public class SimpleAudioPlayerManager
{
    public static final SimpleAudioPlayerManager commonManager = new SimpleAudioPlayerManager();

    SimpleAudioPlayer currentPlayer;
    
    class PlayThread extends Thread
    {
        final SimpleAudioPlayer myPlayer;
        final Runnable finishedHook;
        final Runnable startingHook;
        private PlayThread(SimpleAudioPlayer player, Runnable hook, Runnable finishedHook)
        {
            this.myPlayer = player;
            this.startingHook = hook;
            this.finishedHook = finishedHook;
        }
        
        @Override public void run()
        {
            try
            {
                if(startingHook != null)
                    MiscAWT.invokeLater(startingHook);
                myPlayer.play();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                synchronized(SimpleAudioPlayerManager.this)
                {
                    // Only the player this thread started is stopped, so a newer clip started
                    // meanwhile keeps playing.
                    if(myPlayer == currentPlayer)
                        SimpleAudioPlayerManager.this.stop(myPlayer.getFile());
                }
                if(finishedHook != null)
                    MiscAWT.invokeLater(finishedHook);
            }
        }
    }
    
    float volume = 1;
    
    /**
     * Attempt to play an audio file.
     * @param file the file to play
     * @param blocking whether to block until the clip finishes
     * @param volume the new volume, or null to leave alone
     * @param startingHook a Runnable invoked when the clip starts
     * @param finishedHook a Runnable invoked when the clip finishes
     */
    public void play(File file, boolean blocking,
            Float volume,
            
            Runnable startingHook,
            Runnable finishedHook) throws Throwable
    {
        // Built outside the lock because loading a backend can be slow or throw; a failure leaves
        // the current clip playing.
        SimpleAudioPlayer playerForFile = SimpleAudioPlayer.getAudioPlayer(file);
        Thread thread;
        synchronized(this)
        {
            // Any previous clip is stopped and disposed before the new player replaces it.
            stop();
            if(volume != null)
            {
                setVolume(volume.floatValue());
            }
            this.currentPlayer = playerForFile;
            // The manager's volume is applied even when no volume argument was given, so it
            // carries over between clips.
            currentPlayer.setVolume(this.volume);
            thread = new PlayThread(currentPlayer, startingHook, finishedHook);
            if(!blocking)
                thread.start();
        }
        
        // A blocking play runs on the caller's thread after the lock is released, so other calls
        // are not held up.
        if(blocking)
            thread.run();
    }
    
    /**
     * Get the file presently being played by this manager.
     */
    public File getFile()
    {
        synchronized(this)
        {
            if(currentPlayer == null)
                return null;
            return currentPlayer.getFile();
        }
    }
    
    /**
     * Set the volume of the audio player.
     * @param volume the new volume
     */
    public void setVolume(float volume)
    {
        synchronized(this)
        {
            this.volume = volume;
            if(currentPlayer != null)
                currentPlayer.setVolume(volume);
        }
    }
    
    /**
     * Get the volume of any audio player.
     * @return the volume
     */
    public float getVolume()
    {
        return volume;
    }
    
    /**
     * Stop playing and free the player.
     */
    public void stop()
    {
        synchronized(this)
        {
            if(currentPlayer != null)
                stop(currentPlayer.getFile());
        }
    }
    
    /**
     * Stop a specific audio file, if it is being played by this class.
     */
    public void stop(File file)
    {
        synchronized(this)
        {
            // Files are compared by reference, so an equal but distinct File object will not stop
            // the clip.
            if(currentPlayer != null && currentPlayer.getFile() == file)
            {
                try {
                    currentPlayer.stop();
                    currentPlayer.dispose();
                } catch(Exception e)
                { e.printStackTrace(); }
                finally {
                    // Cleared in finally so a failing stop or dispose still releases the current
                    // player.
                    currentPlayer = null;
                }
            }
        }
    }
}
