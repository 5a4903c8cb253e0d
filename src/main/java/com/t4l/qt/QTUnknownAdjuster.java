/*
 * Adjuster for movies of unrecognized type: it seeks the controller's movie to the requested time
 * and redraws it, and samples the timeline at a fixed fps frames per second.
 */
package com.t4l.qt;

import java.util.List;
import java.util.Vector;

import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.media.Media;

/**
 * Quick adjuster for unknown movie types
 */
public class QTUnknownAdjuster implements QTMovieAdjuster, StdQTConstants
{
    /**
     * Sets the sampling step in getInterestingTimes and must be nonzero.
     */
    public int fps = 24;
    Media media;
    
    public QTUnknownAdjuster(Media media)
    { this.media = media; }

    public int getMinimumAlpha()
    { return 0; }

    public void adjustMovie(MovieController controller, Movie movie, int time,
        int movieDuration, int timeScale)
    throws Exception
    {
        controller.getMovie().setTimeValue(time);
        controller.draw(); 
        movie.update();
    }
    
    public List getInterestingTimes(int timeScale, int movieDuration) throws Exception
    {
        Vector timeline = new Vector();
        // Each time is computed from the index rather than added up step by step: at 600 units and
        // 24 fps the list is 0, 25, 50 and so on, up to but excluding movieDuration; a zero
        // duration gives an empty list.
        for (int i = 0, t = 0; t < movieDuration; i++, t = i * timeScale / fps)
            timeline.add(new Integer(t));
        return timeline;
    }
}
