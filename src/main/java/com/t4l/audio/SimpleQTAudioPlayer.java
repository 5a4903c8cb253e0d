/*
 * Plays audio files through a QuickTime Movie. setFile opens the file as a new Movie, stopping and
 * disposing any previous one. play runs on the calling thread and polls every 50 ms until the
 * movie halts, the requested span elapses, or the player is disposed. movie and active are swapped
 * under the object's lock; each method copies movie into a local inside the lock and then works on
 * that copy. With active false, play, stop and setVolume return at once and isPlaying reports
 * false. The stored volume is applied at each play start.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

public class SimpleQTAudioPlayer
        extends SimpleAudioPlayer
{
    Movie movie;
    boolean active = false;
    float volume = 1.0f;

    public SimpleQTAudioPlayer(File file) throws Exception
    {
        setFile(file);
    }

    /**
     * Built lazily from QTAudioToolkit.SUFFIXES on the first supportsFile call. The lookup is an
     * exact, case-sensitive string match on the type MiscIO reports.
     */
    static Vector supportedTypes;

    public static boolean supportsFile(File file)
    {
        if (supportedTypes == null)
        {
            supportedTypes = new Vector();
            String[] readableTypes = QTAudioToolkit.SUFFIXES;
            for (int i = 0; i < readableTypes.length; i++)
            {
                supportedTypes.add(readableTypes[i]);
            }
        }
        String type = MiscIO.getFileType(file, true);
        return supportedTypes.contains(type);
    }

    /* Sets the file of the audio element
     *
     * @see getFile
     * @param file an Audio file
     */
    public void setFile(File file) throws Exception
    {
        // A missing file is reported and rejected before any state changes.
        if (!file.exists())
        {
            System.err.println(file.getAbsolutePath());
            throw new FileNotFoundException();
        }
        super.setFile(file);
        try
        {
            // The old movie is stopped and disposed first, and failures are ignored so the new
            // file still loads.
            if (movie != null)
            {
                stop();
                dispose();
            }
        }
        catch (Exception ex)
        {
        }

        QTFile qtFile = new QTFile(file);
        OpenMovieFile openMovieFile = OpenMovieFile.asRead(qtFile);
        Movie newMovie = Movie.fromFile(openMovieFile);
        TaskAllMovies.addMovieAndStart();
        // The movie and the active flag are published together, so other methods never see active
        // true with a stale or null movie.
        synchronized (this)
        {
            movie = newMovie;
            active = true;
        }
    }

    /* Plays the audio file
     *
     * @see stop
     */
    public void play() throws Exception
    {
        // Plays from time 0 for the movie's full duration at normal rate, blocking until playback
        // ends.
        final Movie myMovie;
        synchronized (this)
        {
            if (!active)
                return;
            myMovie = movie;
        }
        doPlay(0, myMovie.getDuration(), 1.0f);
    }

    /* Plays the audio file and waits until playback ends
     *
     * @see stop
     */
    private void doPlay(final int movieStart, final int movieDuration, float rate) throws Exception
    {
        // movieStart and movieDuration are in the movie's time-scale units, not seconds.
        final Movie myMovie;
        synchronized (this)
        {
            if (!active)
                return;
            myMovie = movie;
        }

        // Wall-clock time is taken before starting and is measured against the requested duration.
        long startTime = System.currentTimeMillis();
        myMovie.setTimeValue(movieStart);

        myMovie.setRate(rate);
        myMovie.start();
        // The stored volume is applied right after start, so a level set earlier takes effect on
        // each play.
        myMovie.setVolume(volume);
        fireChangeListeners();
        try
        {
            int timeScale = myMovie.getTimeScale();
            while (myMovie.getRate() != 0)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (Exception ex)
                {
                    // An interrupted sleep yields and polling continues; only the rate or the exit
                    // conditions end the loop.
                    Thread.yield();
                }

                // stop once the requested duration has elapsed or the player was disposed
                long elapsed = System.currentTimeMillis() - startTime;
                // The duration is converted to milliseconds as movieDuration × 1000 / timeScale;
                // for example, 1800 units at scale 600 gives 3000 ms. Using 1000L keeps the
                // product in long arithmetic.
                if (elapsed >= (movieDuration * 1000L / timeScale) || !active)
                    myMovie.setRate(0.0f);
            }
        }
        catch (Exception e)
        {
            ErrorManager.printOnce(e);
            return;
        }
        finally
        {
            // Stopping and notifying in finally runs even when the movie threw, so listeners
            // always see playback end.
            stop();
            fireChangeListeners();
        }
    }

    /* Stops the audio file when playing
     *
     * @see play
     */
    public void stop() throws Exception
    {
        final Movie myMovie;
        synchronized (this)
        {
            if (!active)
                return;
            myMovie = movie;
        }
        myMovie.stop();
        // After stopping, the movie is moved to its end; doPlay sets the time value again before
        // each start.
        myMovie.goToEnd();
        fireChangeListeners();
    }

    public boolean isPlaying()
    {
        final Movie myMovie;
        synchronized (this)
        {
            if (!active)
                return false;
            myMovie = movie;
        }
        if (myMovie == null)
            return false;
        // Any failure reading the rate is treated as not playing.
        try
        {
            return myMovie.getRate() != 0.0f;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /* Disposes the media element
     */
    public void dispose() throws Exception
    {
        // The movie is read before taking the lock. Inside the lock, active and movie are cleared
        // so the other methods return early, and the QuickTime object is released outside the
        // lock.
        final Movie oldMovie = this.movie;
        synchronized (this)
        {
            active = false;
            movie = null;
        }
        oldMovie.disposeQTObject();
    }

    /* Gets the volume of the channel
     *
     * @return the playback volume
     */
    public float getVolume()
    {
        return volume;
    }

    /* Sets the volume of the channel
     *
     * @param volume the playback volume
     */
    public void setVolume(float volume)
    {
        final Movie myMovie;
        synchronized (this)
        {
            if (!active)
                return;
            myMovie = movie;
        }
        // The value is applied only when it changes, and movie errors are ignored. While inactive,
        // the method returns earlier and the new level is not stored.
        if (this.volume != volume)
        {
            this.volume = volume;
            if (myMovie != null)
            {
                try
                {
                    myMovie.setVolume(volume);
                }
                catch (Throwable t)
                {
                }
            }
        }
    }
}
