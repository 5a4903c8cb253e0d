/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;

/** An offscreen graphics world of the native engine. */
public class QDGraphics extends QTObject {
	/**
	 * Creates nothing here, unlike QuickTime, which allocates an offscreen graphics world.
	 */
	public QDGraphics(QDRect bounds) throws QTException {
	}

	public QDGraphics(int pixelFormat, QDRect bounds) throws QTException {
	}

	public PixMap getPixMap() throws QTException {
		throw QTSession.notWorking();
	}
}
