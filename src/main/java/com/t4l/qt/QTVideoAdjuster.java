/*
 * Lists the times of a video's media samples and seeks the movie to each one for capture.
 * getInterestingTimes converts each probe from the caller's time scale to the media's scale and
 * converts the answer back, stopping at duration. adjustMovie sets the time, redraws the
 * controller and updates the movie.
 */
package com.t4l.qt;

import java.util.List;
import java.util.Vector;

import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.media.Media;

public class QTVideoAdjuster implements QTMovieAdjuster, StdQTConstants
{
  Media media;

  public QTVideoAdjuster(Media _media)
  {
    media = _media;
  }

  public int getMinimumAlpha()
  {
    return 0;
  }

  public void adjustMovie(MovieController mc, 
                          Movie movie,
                          int time, 
                          int duration, 
                          int timeScale)
                   throws Exception
  {
    movie.setTimeValue(time);
    mc.draw();
    movie.update();
  }

  public List getInterestingTimes(int timeScale, int duration)
    throws Exception
  {
    Vector v = new Vector();
    for (int i = 0; i < duration;) {
      v.add(new Integer(i));
      int next = duration;
      try {
        float interestDuration = (float)0.0001;
        int mediaTime = (int)(0.5+(i+1.0)*media.getTimeScale()/timeScale);
        TimeInfo ti = media.getNextInterestingTime(StdQTConstants.nextTimeMediaSample, mediaTime, interestDuration);
        // A time of 0 or less, or any error, leaves next at duration and ends the walk; media time
        // 3 at scale 30 maps to 60 at scale 600.
        if (ti.time > 0)
          next = (int)(ti.time*(float)timeScale/(float)media.getTimeScale());
        next = Math.min(next, duration);
      } catch (Throwable t) {
      }
      i = next;
    }
    return(v);
  }
}
