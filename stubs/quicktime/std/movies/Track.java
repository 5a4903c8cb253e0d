/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.movies.media.Media;

/** A track of a native movie. */
public class Track extends QTObject {
	private Track() throws QTException {
	}

	public Media getMedia() throws QTException {
		throw QTSession.notWorking();
	}

	public int getDuration() throws QTException {
		throw QTSession.notWorking();
	}

	public void copySettings(Track source) throws QTException {
		throw QTSession.notWorking();
	}

	public void insertMedia(int trackStart, int mediaTime, int duration, float rate) throws QTException {
		throw QTSession.notWorking();
	}

	public void insertSegment(Track dest, int srcIn, int duration, int dstIn) throws QTException {
		throw QTSession.notWorking();
	}

}
