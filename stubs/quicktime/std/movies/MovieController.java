/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;

/** The native movie controller. */
public class MovieController extends QTObject {
	/**
	 * Makes no controller for the movie, unlike QuickTime.
	 */
	public MovieController(Movie movie) throws QTException {
	}

	public void activate(QDGraphics port, boolean active) throws QTException {
		throw QTSession.notWorking();
	}

	public void deactivate() throws QTException {
		throw QTSession.notWorking();
	}

	public void draw() throws QTException {
		throw QTSession.notWorking();
	}

	public Movie getMovie() throws QTException {
		throw QTSession.notWorking();
	}

	public void setPort(QDGraphics port) throws QTException {
		throw QTSession.notWorking();
	}

}
