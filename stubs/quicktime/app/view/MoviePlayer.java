/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.movies.Movie;

/** Plays a native movie. */
public class MoviePlayer extends QTObject {
	/**
	 * Throws from QTObject's constructor; QuickTime would wrap the movie.
	 */
	public MoviePlayer(Movie movie) throws QTException {
	}

	public Movie getMovie() throws QTException {
		throw QTSession.notWorking();
	}

	public int getDuration() throws QTException {
		throw QTSession.notWorking();
	}

	public int getTime() throws QTException {
		throw QTSession.notWorking();
	}

	public void setTime(int time) throws QTException {
		throw QTSession.notWorking();
	}

	public void setRate(float rate) throws QTException {
		throw QTSession.notWorking();
	}
}
