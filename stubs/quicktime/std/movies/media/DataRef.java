/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.Pict;
import quicktime.util.QTHandle;

/** A reference to media data for the native engine. */
public class DataRef extends QTObject {
	/**
	 * Neither constructor makes a reference, unlike QuickTime.
	 */
	public DataRef(QTHandle handle) throws QTException {
	}

	public DataRef(Pict pict, int type, String extension) throws QTException {
	}

	public static DataRef fromMedia(Media media, int index) throws QTException {
		throw QTSession.notWorking();
	}

}
