/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.vr;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;

/** A QuickTime VR panorama of the native engine. */
public class QTVRInstance extends QTObject {
	/**
	 * Ignores track and controller; QuickTime builds a native instance here.
	 */
	public QTVRInstance(Track track, MovieController controller) throws QTException {
	}

	public void setPanAngle(float angle) throws QTException {
		throw QTSession.notWorking();
	}
}
