/*
 * Defines the common playback API that picks and wraps a backend player for an audio file. The
 * static getAudioPlayer factory tries the available backends in a fixed order and returns the
 * first one that can be built, or throws. Subclasses implement play, stop, volume and dispose. The
 * base class keeps the current file and a list of change listeners that subclasses notify through
 * fireChangeListeners. start runs the subclass's blocking play either on a new thread or on the
 * caller's thread.
 */
package com.t4l.audio;

import com.t4l.ds.DSMiddleMan;
import com.t4l.ds.SimpleDSAudioPlayer;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class for playing audio files.
 */
public abstract class SimpleAudioPlayer
{
    /**
     * Fallback player that hands the clip to AudioUtilities through an AudioEntry made from the
     * file.
     */
    static class GenericAudioPlayer extends SimpleAudioPlayer
    {
        /**
         * Written only inside synchronized blocks in play, so a second concurrent play call is
         * refused rather than overlapping.
         */
        boolean playing = false;
        AudioEntry audio;
        
        public GenericAudioPlayer(File file) throws UnsupportedEncodingException
        {
            this.file = file;
            this.audio = new AudioEntry(file);
        }
        
        /**
         * Play the audio file, blocking until the clip finishes.
         */
        @Override public void play() throws Exception
        {
            synchronized(this) {
                if(playing)
                    throw new RuntimeException("already playing");
                playing = true;
            }

            try {
                // Blocks until AudioUtilities finishes. The finally block clears the flag even
                // when playback throws, so the player can be played again.
                AudioUtilities.play(audio, null, null);
            } finally {
                synchronized(this) {
                    playing = false;
                }
            }
        }
        
        @Override public  void stop() throws Exception
        {
            AudioUtilities.stop(audio);
        }
        
        @Override public  boolean isPlaying()
        { return playing; }
        
        @Override public  void dispose() throws Exception
        { audio.cache(); audio = null; }

        /**
         * How loud is this player?
         * @return a multiplier of the natural volume
         */
        @Override public float getVolume()
        {
            return audio.getVolume();
        }
        
        /**
         * Set how loud this player is.
         * @param volume a multiplier of the natural volume
         */
        @Override public  void setVolume(float volume)
        {
            audio.setVolume(volume);
        }
    }
    
    public static SimpleAudioPlayer getAudioPlayer(File file) throws Throwable
    {
        SimpleAudioPlayer ap = null;
        Throwable loadException = null;
        // The roaming preference "SimpleAudioPlayer.generic" makes the generic player the first
        // choice. It also keeps the generic player from being tried again later in the chain.
        boolean onlyUseGeneric = (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("SimpleAudioPlayer.generic", false));
        if (onlyUseGeneric)
        {
            try {
                ap = new GenericAudioPlayer(file);
            } catch (Exception e) {
                loadException = e;
            }
        }
        // Each later attempt runs only while no player exists yet. A failed constructor records
        // its exception only if none is recorded already, so the first failure is kept.
        if (ap == null && DSMiddleMan.isDSJavaWorking() && SimpleDSAudioPlayer.supportsFile(file)) {
            try {
                ap = new SimpleDSAudioPlayer(file);
            } catch (Exception e) {
                if (loadException == null) {
                    loadException = e;
                }
            }
        }
        if (ap == null && QTMiddleMan.isQTJavaWorking() && SimpleQTAudioPlayer.supportsFile(file)) {
            try {
                ap = new SimpleQTAudioPlayer(file);
                // A successful QuickTime-backed player clears any earlier failure.
                loadException = null;
            } catch (Exception e) {
                if (loadException == null) {
                    loadException = e;
                }
            }
        }
        if (ap == null && !onlyUseGeneric) {
            try {
                ap = new GenericAudioPlayer(file);
            } catch (Exception e) {
                if (loadException == null) {
                    loadException = e;
                }
            }
        }
        if (ap == null && SimpleMIDIAudioPlayer.supportsFile(file)) {
            try {
                ap = new SimpleMIDIAudioPlayer(file);
                // A successful MIDI player also clears any earlier failure.
                loadException = null;
            }
            catch(Exception e)
            {
                if(loadException == null)
                    loadException = e;
            }
        }
        // Ask SimpleJLayerAudioPlayer through reflection; any failure is ignored.
        if(ap == null)
        {
            try
            {
                // Looked up by name so that a missing class or a failing supportsFile call lands
                // in the catch below instead of breaking the whole lookup.
                Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
                Method m = basicPlayer.getMethod("supportsFile", File.class);
                boolean exists = ((Boolean)m.invoke(null, file)).booleanValue();
                if(exists)
                    ap = new SimpleJLayerAudioPlayer(file);
            }
            catch (Throwable t)
            {
                // ignore
            }
        }
        if(ap == null)
        {
            // When no backend produced a player, this replaces any recorded failure, so the caller
            // sees an unsupported-file error naming the file.
            loadException = new UnsupportedFileException(
                    Strings.Get("ApplicationFrame.UnsupportedFileMessage", file.getName()),
                    file.getAbsolutePath());
        }
        // Any recorded failure is thrown instead of returning a player.
        if(loadException != null)
            throw loadException;
        // With the "verbose" preference set, the chosen implementation class is logged to standard
        // output.
        if (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("verbose", false)) {
            String className = ap == null ? "null" : ap.getClass().getName();
            System.out.println("SimpleAudioPlayer: constructed " + className + " for " + file.getAbsolutePath());
        }
        return ap;
    }
    
    /**
     Return a file filter that accepts only audio files usable by SimpleAudioPlayer.
    */
    public static FilenameFilter getFileFilter()
    {
        return new SimpleAudioPlayerFileFilter();
    }
    
    /**
     * Does this class support files of this type?
     * The file must exist, be a simple file (not a directory), and readable.
     * @return true if so
     */
    public static boolean supportsFile(File file)
    {
        // Rejects null, directories, missing files and unreadable files before any backend is
        // asked.
        if(file == null || file.isDirectory() || !file.exists() || !file.canRead())
            return false;
        

        try
        {
            // Only the JLayer and MIDI players are consulted here, so this answer can differ from
            // what getAudioPlayer would manage to open.
            Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
            Method m = basicPlayer.getMethod("supportsFile", File.class);
            boolean exists = ((Boolean)m.invoke(null, file)).booleanValue();
            if(exists)
                return true;
        }
        catch (Throwable t) { }
        if(SimpleMIDIAudioPlayer.supportsFile(file))
            return true;
        return false;
    }
    
    public void addChangeListener(ChangeListener cl)
    {
        // The check keeps each listener registered at most once, so it is notified once per fire.
        if(!listeners.contains(cl))
            listeners.add(cl);
    }
    
    public void removeChangeListener(ChangeListener cl)
    {
        listeners.remove(cl);
    }

    public void removeAllChangeListeners()
    {
        this.listeners.clear();
    }

    public void fireChangeListeners()
    {
        ChangeEvent evt = new ChangeEvent(this);
        // Listeners run on the calling thread, in the order they were registered.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).stateChanged(evt);
    }
    
    /**
     * Play the audio file, blocking until the clip finishes.
     */
    public abstract void play() throws Exception;

        
    public abstract void stop() throws Exception;
        
    public abstract boolean isPlaying();
    
    public abstract void dispose() throws Exception;
        
    public void setFile(File file) throws Exception
    { this.file = file; }
    
    public File getFile()
    { return file; }
    
    Vector<ChangeListener> listeners = new Vector<ChangeListener>();
    protected File file;

    /**
     * Throws NullPointerException when no file has been set. Exceptions from play are printed, not
     * rethrown.
     */
    public void start(final boolean waitUntilFinished) throws Exception
    {
        if(file == null)
            throw new NullPointerException();

        Thread thread = new Thread("Playing \"" + file.getName() + "\"") {
           @Override public void run() {
                try {
                    play();
                } catch(Exception e) { e.printStackTrace(); }
           }
        };
        // Calling run instead of start executes play on the caller's thread and blocks until it
        // returns. The thread name is then unused.
        if(waitUntilFinished)
            thread.run();
        else
            thread.start();
    }
    /**
     * Get the current volume, as a scalar value.
     * @return 1.0 for no change
     */
    public abstract float getVolume();

    /**
     * Set the volume as a multiplier to the natural volume.
     * 1 is unity.
     * @param volume
     */
    public abstract void setVolume(float volume);
}
