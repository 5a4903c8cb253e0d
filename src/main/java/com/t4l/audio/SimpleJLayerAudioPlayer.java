/*
 * Plays wav, au, mp3, ogg, aiff and flac files through a BasicPlayer opened on the file. A
 * listener on the BasicPlayer clears the playing flag when it reports codes 3 or 8. The timed play
 * starts BasicPlayer.play on a worker thread and polls it every 20 ms, calling stop once the
 * elapsed time reaches the stop limit. The no-argument play uses offset 0, rate 1 and an
 * effectively unlimited stop time.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

/**
 * A simple audio player class for JLayer objects.
 */
public class SimpleJLayerAudioPlayer extends SimpleAudioPlayer
{
    static Vector supportedTypes;
    
    public static boolean supportsFile(File file)
    {
        // The type list is built lazily on first use and then reused.
        if(supportedTypes == null)
        {
            supportedTypes = new Vector();
            String[] readableTypes = new String[] {"wav", "au", "mp3", "ogg", "aiff", "flac"};
            for(int i = 0; i < readableTypes.length; i++)
                supportedTypes.add(readableTypes[i]);
        }

        // The detected file type must exactly match one of the listed strings.
        String type = MiscIO.getFileType(file, true);
        return supportedTypes.contains(type);
    }

    BasicPlayer player;
    public SimpleJLayerAudioPlayer(File file)
    {
        player = new BasicPlayer();
        try {
            this.setFile(file);
        } catch(Exception e) {
            ErrorManager.println(e);
            // A failure to open the file becomes an IllegalArgumentException, so construction
            // fails rather than leaving a player with no open stream.
            throw new IllegalArgumentException(e.getLocalizedMessage());
        }

        player.addBasicPlayerListener(new BasicPlayerListener() {
            public void opened(Object stream, Map properties) {/* nothing to do */}
            public void progress(int position, long timeElapsed, byte[] bytes, Map data) { /* nothing to do */}
            public void setController(BasicController controller) { /* nothing to do */}

            public void stateUpdated(BasicPlayerEvent event) {
                // 3 and 8 are the stopped and end-of-media event codes
                if(event.getCode() == 3 || event.getCode() == 8)
                    playing = false;
            }
        });
    }

    /**
     * Change the file played by this player.
     * @param file the audio file
     */
    public void setFile(File file) throws Exception
    {
        super.setFile(file);
        // Reopens the BasicPlayer on every file change, so the base-class file and the open stream
        // stay the same.
        player.open(file);
    }

    public void dispose() throws Exception
    {
        this.stop();
        this.player = null;
    }

    /**
     * Always reports 1, whatever gain was last passed to setVolume.
     */
    public float getVolume() { return 1; }
    
    public boolean isPlaying()
    {
        return playing;
    }

    private boolean playing = false;
    public void setVolume(float volume)
    {
        try {
            player.setGain(volume);
        } catch(BasicPlayerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop the audio clip immediately and unconditionally.
     * @throws java.lang.Exception
     */
    public void stop() throws Exception
    {
        if(player == null)
            return;
        
        player.stop();
    }
    /**
     * An alternate play method that tries to play the clip at the given offset.
     * @param rate
     * @param audioOffset the offset into the clip
     * @param stopTime after this, immediately stop the clip
     */
    public void play(float audioOffset, float stopTime, float rate) throws IOException
    {
        // Only rate 1 is accepted, within a tolerance of 0.0001.
        if(Math.abs(rate - 1) > 0.0001)
            throw new IllegalArgumentException("this player does not support a rate of " + rate);
        long startTime = System.currentTimeMillis();
        try {
            // The flag is set and listeners are notified before seeking. Later changes come from
            // the BasicPlayer listener or the catch block.
            playing = true;
            fireChangeListeners();
            // The offset is given in seconds. For example, 2.5 is passed to seek as 2500.
            player.seek((int)(audioOffset * 1000));
            Thread thread = new Thread() {
                @Override public void run() {                
                    try {
                        player.play();
                    } catch(Exception e) { e.printStackTrace(); }
                }
            };
            thread.start();
            // Returns only after the worker thread ends. Once the limit is reached, stop is called
            // and join waits for the thread, so the loop then exits.
            while(thread.isAlive())
            {
                try {
                    Thread.sleep(20);
                } catch(Exception e) {}
                long elapsed = System.currentTimeMillis() - startTime;
                if(elapsed >= stopTime * 1000)
                {
                    stop();
                    thread.join();
                }
            }
        } catch(Exception e) {
            // Any failure clears the playing flag, notifies listeners and is rethrown as an
            // IOException that carries the original cause.
            IOException e2 = new IOException();
            e2.initCause(e);
            playing = false;
            fireChangeListeners();
            throw e2;
        }
    }
    
    public void play() throws IOException
    { play(0, Long.MAX_VALUE, 1); }
}
