/*
 * Plays an audio file through a DSJ filtergraph. supportsFile checks a file's type against a fixed
 * list of suffixes, built on first use. A player opens the graph for its file paused at the start.
 * play rewinds, applies the stored volume and blocks until playback reaches the end, while stop
 * pauses and seeks to the end so that wait finishes. Change listeners are notified when playback
 * starts, when it ends and when it is stopped.
 */
package com.t4l.ds;

import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.io.MiscIO;

import de.rennotro.dsj.DSFiltergraph;

import java.io.File;
import java.util.Vector;

public class SimpleDSAudioPlayer extends SimpleAudioPlayer
{
    static Vector supportedTypes;

    public static boolean supportsFile (File file)
    {
        if (supportedTypes == null)
        {
            supportedTypes = new Vector();
            String[] readableTypes = new String[]
                { "wav", "au", "mp3", "mpg3", "wave", "aifc", "midi",
                  "mid", "mp4", "mpg4", "m4a" };
            for (int i = 0; i < readableTypes.length; i++)
                supportedTypes.add (readableTypes[i]);
        }
        // The result of getFileType must match a list entry exactly for the file to be accepted.
        String type = MiscIO.getFileType (file, true);
        return supportedTypes.contains (type);
    }

    DSFiltergraph movie;
    /**
     * The volume is kept here and reapplied at every play, because play rewinds the graph.
     */
    float volume = 1.0f;

    public SimpleDSAudioPlayer (File file) throws Exception
    {
        super();
        setFile (file);
    }

    public void setFile (File file) throws Exception
    {
        super.setFile (file);
        movie = DSFiltergraph.createDSFiltergraph
			(file.getAbsolutePath(), 2, null);
        movie.setTimeValue (0);
        movie.pause();
    }

    public void dispose() throws Exception
    {
        movie.stop();
        movie.dispose();
        file = null;
    }

    public boolean isPlaying()
    {
        try
        {
            // Playing means the position is still short of the duration. Any exception from the
            // graph counts as not playing.
            return movie.getTime() < movie.getDuration();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void play() throws Exception
    {
        movie.setTimeValue (0);
        movie.setVolume (volume);
        movie.play();
        fireChangeListeners();
        // Polls every 50 ms. The method returns only once the end is reached, either naturally or
        // because stop moved the position there from another thread.
        while (isPlaying())
        {
            try
            {
                Thread.sleep (50);
            }
            catch (Exception e) {;}
        }
        fireChangeListeners();
    }

    public void stop() throws Exception
    {
        movie.pause();
        // Seeking to the duration makes isPlaying false, which ends a blocked play loop on its
        // next poll.
        movie.setTimeValue (movie.getDuration());
        fireChangeListeners();
    }

    public float getVolume() { return volume; }

    public void setVolume (float volume)
    {
        // The null check means a volume set before a graph exists is still stored, and it is
        // applied when play starts.
        if (this.volume != volume)
        {
            this.volume = volume;
            if (movie != null)
                movie.setVolume (volume);
        }
    }

}
