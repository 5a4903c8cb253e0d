/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.QTSession;

/** Makes Swing views of native players. */
public class QTFactory {
	private QTFactory() {
	}

	public static QTJComponent makeQTJComponent(MoviePlayer player) throws QTException {
		throw QTSession.notWorking();
	}
}
