/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.RawEncodedImage;

/** A native compression sequence. */
public class CSequence extends QTObject {
	/**
	 * Ignores every argument and begins no native sequence, unlike QuickTime.
	 */
	public CSequence(QDGraphics source, QDRect rect, int depth, int codecType, CodecComponent codec, int spatialQuality,
			int temporalQuality, int keyFrameRate, Object colorTable, int flags) throws QTException {
	}

	public ImageDescription getDescription() throws QTException {
		throw QTSession.notWorking();
	}

	public CompressedFrameInfo compressFrame(QDGraphics source, QDRect rect, int flags, RawEncodedImage data) throws QTException {
		throw QTSession.notWorking();
	}

}
