/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;

public class OpenMovieFile extends QTObject {
	private OpenMovieFile() throws QTException {
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		throw QTSession.notWorking();
	}

	public void close() throws QTException {
		disposeQTObject();
	}
}
