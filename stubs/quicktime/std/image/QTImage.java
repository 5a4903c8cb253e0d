/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

/** Image compression calls of the native engine. */
public class QTImage {
	private QTImage() {
	}

	public static int getMaxCompressionSize(QDGraphics source, QDRect rect, int depth, int quality, int codecType, CodecComponent codec) throws QTException {
		throw QTSession.notWorking();
	}

}
