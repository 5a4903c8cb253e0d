package com.t4l.qt;

import java.util.List;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

/**
 * Callback contract for adjusting a QuickTime movie at a given frame step, which also supplies a
 * minimum alpha and a list of times.
 */
public interface QTMovieAdjuster {
	public void adjustMovie(
			MovieController mc,
			Movie m,
			int stepSize,
			int currentFrameNumber,
			int currentTotalFrames)
	throws Exception;
	
	
	public int getMinimumAlpha();
	
	public List getInterestingTimes(int frameRate, int totalFrames) throws Exception;
}
