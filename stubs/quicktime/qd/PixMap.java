/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.util.RawEncodedImage;

/** The pixels of a native graphics world. */
public class PixMap extends QTObject {
	private PixMap() throws QTException {
	}

	public RawEncodedImage getPixelData() throws QTException {
		throw QTSession.notWorking();
	}

	public int getPixelFormat() throws QTException {
		throw QTSession.notWorking();
	}

	public int getPixelSize() throws QTException {
		throw QTSession.notWorking();
	}

	public int getRowBytes() throws QTException {
		throw QTSession.notWorking();
	}
}
