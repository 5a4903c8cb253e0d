/*
 * Imports a QuickTime movie as still frames plus audio. The constructor sorts each track: sound
 * and music tracks are copied into a temporary audio movie, which, if it has any duration, is
 * flattened into its own file and exposed as one AudioTrack; other media each get a
 * QTMovieAdjuster, and a QuickTime VR track aborts the import. The adjusters' interesting times
 * become the frame list. getFrame has every adjuster move the movie to a frame's time, then copies
 * the offscreen QTImage out, dropping times that give no update, so the frame count can shrink
 * while reading.
 */
package com.t4l.qt;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.vr.QTVRInstance;

/**
 * A FrameImporter that reads the frames and the audio of
 * a movie through QuickTime.
 */
public class QTFrameImporter extends FrameImporter implements StdQTConstants {

    Dimension dimensions;
    int timeScale;
    Movie movie;
    AudioTrack[] audioTracks;
    /**
     * Integer movie times, one per frame, kept in the order the adjusters reported them after a
     * leading 0; getFrameLength reads the gaps between neighbours.
     */
    Vector interestingTimes;
    QDGraphics offScreenGraphics;
    QTImage qtImage;
    MovieController controller;
    /**
     * One QTMovieAdjuster per non-sound track, consulted for frame times, minimum alpha and
     * seeking.
     */
    Vector adjusters;

    /**
     * Constructs a QTFrameImporter that can import the frames
     * of a QuickTime movie as well as its audio.
     *
     * @param file the File representing the movie file.
     * @throws Exception if an error occurs while attempting to import
     * the movie data.
     */
    public QTFrameImporter(File file) throws Exception {
        super(file);
        QTSession.open();

        this.movie = MiscQT.readMovie(file);
        timeScale = movie.getTimeScale();
        dimensions = new Dimension(movie.getBounds().getWidth(), movie.getBounds().getHeight());

        QTFile tempFile = MiscQT.createTempFile("mov");

        Movie audioMovie = Movie.createMovieFile(tempFile, StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile);

        Media[] medias = new Media[movie.getTrackCount()];

        int movieLength = movie.getDuration();
        controller = new MovieController(movie);

        for(int i = 0 ; i < medias.length ; i++) {
            // QuickTime track indices start at 1, so track i+1 fills slot i.
            medias[i] = movie.getIndTrack(i+1).getMedia();
        }

        adjusters = new Vector();

        for(int i = 0 ; i < medias.length ; i++) {

            if(medias[i] != null) {
                System.out.println(i + "/" + medias.length + ": " + medias[i].getClass().getName());
            }

            // The fallback below adds an unknown adjuster only if this pass added none; the sound
            // branch raises oldSize and nulls the media so sound tracks never get one.
            int oldSize = adjusters.size();

            if(medias[i] instanceof SoundMedia || medias[i] instanceof MusicMedia) {
                // copy the sound track into the audio movie
                Track originalSoundTrack = medias[i].getTrack();
                DataRef ref = DataRef.fromMedia(medias[i], 1);
                // Copies the sound track's whole duration, from time 0, into a matching empty
                // track in the audio movie, then copies its settings.
                Track trackTag = audioMovie.addEmptyTrack(originalSoundTrack, ref);
                originalSoundTrack.insertSegment(trackTag, 0, originalSoundTrack.getDuration(), 0);
                originalSoundTrack.copySettings(trackTag);
                medias[i] = null;
                oldSize++;
            } else if(medias[i] instanceof VideoMedia) {
                // 1297106247 is 'MPEG'
                boolean isMPEG = medias[i].getHandlerDescription().subType == 1297106247;
                if(isMPEG) {
                    QTUnknownAdjuster adjuster = new QTUnknownAdjuster(medias[i]);
                    adjusters.add(adjuster);
                } else {
                    QTVideoAdjuster adjuster = new QTVideoAdjuster(medias[i]);
                    adjusters.add(adjuster);
                }
            } else if(medias[i] instanceof GenericMedia) {
                // Generic media counts as VR only if a QTVRInstance can be built on it; a failure
                // is logged and the track falls through to the unknown adjuster, while success
                // stops the import with an exception.
                boolean isQTVR = false;

                try {
                    if(!QTSession.isVRInitialized()) {
                        QTSession.initializeVR();
                    }

                    QTVRInstance vr = new QTVRInstance(medias[i].getTrack(), controller);
                    isQTVR = true;
                } catch (Throwable e) {
                    ErrorManager.println(e);
                }

                if (isQTVR) {
                    throw new RuntimeException("This animation uses QuickTime VR, which VideoBlender does not currently support.");
                }
            }

            if(adjusters.size() == oldSize) {
                if(medias[i] != null) {
                    QTMovieAdjuster adjuster = new QTUnknownAdjuster(medias[i]);
                    adjusters.add(adjuster);
                }
            }
        }

        QTFile sound = null;

        // Only when some sound track gave the audio movie a duration is it flattened into a
        // separate file; otherwise sound stays null and no AudioTrack is made.
        if(audioMovie.getDuration() > 0) {
            sound = MiscQT.createTempFile("mov");
            audioMovie.flatten(flattenAddMovieToDataFork | flattenForceMovieResourceBeforeMovieData, sound, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, "Captured Audio");
        }

        interestingTimes = new Vector();

        tempFile.delete();

        // Time 0 comes first whenever any adjuster exists, ahead of every adjuster's own times.
        if(adjusters.size() > 0) {
            interestingTimes.add(new Integer(0));
        }

        for(int i = 0 ; i < adjusters.size() ; i++) {
            QTMovieAdjuster adjuster = (QTMovieAdjuster)adjusters.get(i);
            System.out.println(adjuster.getClass().getName());
            interestingTimes.addAll(adjuster.getInterestingTimes(timeScale, movieLength));
        }

        Vector audioTracksVector = new Vector();

        if (sound != null) {
            double milliseconds = audioMovie.getDuration();
            double timescale = audioMovie.getTimeScale();

            AudioTrack track = new AudioTrack();

            // The entry length is duration over time scale, in seconds: 1200 units at a scale of
            // 600 gives 2.0.
            track.addAudioEntry(new AudioEntry(0, sound, file.getName(), milliseconds / timescale));
            audioTracksVector.add (track);
        }

        this.audioTracks = (AudioTrack[])audioTracksVector.toArray(new AudioTrack[audioTracksVector.size()]);

        qtImage = new QTImage(this.dimensions);
        offScreenGraphics = qtImage.getQDGraphics();

        // Pointing the movie and controller at the QTImage's graphics makes frames draw offscreen,
        // where updateImage can copy them out.
        movie.setActive(true);
        movie.setGWorld(offScreenGraphics, null);
        controller.activate(offScreenGraphics, true);
        controller.setPort(offScreenGraphics);

        // The image uses the largest minimum alpha any adjuster asks for, starting from 0.
        int minimumAlpha = 0;

        for(int i = 0 ; i < adjusters.size() ; i++) {
            QTMovieAdjuster adjuster = (QTMovieAdjuster)adjusters.get(i);
            minimumAlpha = Math.max(minimumAlpha, adjuster.getMinimumAlpha());
        }

        qtImage.setMinimumAlpha(minimumAlpha);
    }

    public void dispose() {
        // Each release step is tried on its own so one failure still lets the later ones run; the
        // controller is released before the movie.
        try { controller.deactivate(); } catch (Exception e) { ErrorManager.println(e); }
        try { controller.disposeQTObject(); } catch (Exception e) { ErrorManager.println(e); }
        try { movie.setActive(false); } catch (Exception e) { ErrorManager.println(e); }
        try { movie.disposeQTObject(); } catch (Exception e) { ErrorManager.println(e); }
    }

    /**
     * Returns the Dimension of this animation.
     */
    public Dimension getDimensions() {
        // Returns a copy, so callers cannot change the stored size.
        return (Dimension)dimensions.clone();
    }

    public int getTimeScale() {
        try {
            return movie.getTimeScale();
        } catch (StdQTException e) {
            ErrorManager.println(e);
            throw new RuntimeException("Failed to retrieve the time scale for this animation.");
        }
    }
    
    public AudioTrack[] getAudioTracks() {
      return audioTracks;
    }
    
    public int getEstimatedFrameCount() {
        // A movie with zero width or height yields no frames: 0 here, null from getFrame, false
        // from the filling variant.
        if(dimensions.width == 0 || dimensions.height == 0) return 0;
        return interestingTimes.size();
    }

    public BufferedImage getFrame(int frameNumber) throws Exception {
        if(dimensions.width == 0 || dimensions.height == 0) return null;
        BufferedImage image = new BufferedImage(dimensions.width, dimensions.height, BufferedImage.TYPE_INT_ARGB);

        if(getFrame(frameNumber, image)) return image;
        image.flush();
        return null;
    }

    public boolean getFrame(int frameNumber, BufferedImage destinationImage) throws Exception {
        if(dimensions.width == 0 || dimensions.height == 0) return false;

        boolean didUpdateImage = false;

        // When the image does not change, that time is removed and the same index names the next
        // one: with times 0, 600, 1200 and no change at 600, frame 1 retries at 1200; running past
        // the end returns false.
        while(!didUpdateImage) {
            if(frameNumber >= interestingTimes.size()) {
                return false;
            }

            int movieLength = movie.getDuration();
            int movieTime = ((Integer)interestingTimes.get(frameNumber)).intValue();

            for(int i = 0 ; i < adjusters.size() ; i++) {
                QTMovieAdjuster adjuster = (QTMovieAdjuster)adjusters.get(i);
                adjuster.adjustMovie(controller, movie, movieTime, movieLength, timeScale);
            }

            didUpdateImage = qtImage.updateImage(destinationImage, true);

            if(!didUpdateImage) interestingTimes.remove(frameNumber);
        }

        return true;
    }

    public int getFrameLength(int index) {
        // The last frame lasts until the movie ends, others until the next time: with times 0,
        // 600, 1500 and duration 2000, index 0 gives 600 and index 2 gives 500; a QuickTime error
        // here gives 0.
        if(index == interestingTimes.size() - 1) {
            try {
                return movie.getDuration() - ((Integer)interestingTimes.get(index)).intValue();
            } catch (StdQTException e) {
                return 0;
            }
        } else {
            return ((Integer)interestingTimes.get(index+1)).intValue() - ((Integer)interestingTimes.get(index)).intValue();
        }
    }
}
