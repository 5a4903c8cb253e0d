/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTHandle;

/** A QuickDraw picture held in a native handle. */
public class Pict extends QTHandle {
	public Pict(byte[] data) throws QTException {
		super(data);
	}

	public QDRect getPictFrame() throws QTException {
		throw QTSession.notWorking();
	}

	public void draw(QDGraphics graphics, QDRect rect) throws QTException {
		throw QTSession.notWorking();
	}
}
