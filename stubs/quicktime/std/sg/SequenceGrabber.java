/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;

/** The native sequence grabber that records from capture devices. */
public class SequenceGrabber extends QTObject {
	/**
	 * Succeeds with no engine here, unlike QuickTime, which opens the native sequence grabber
	 * component.
	 */
	public SequenceGrabber() throws QTException {
	}

	public void disposeChannel(SGChannel channel) throws QTException {
		throw QTSession.notWorking();
	}

	public void idle() throws QTException {
		throw QTSession.notWorking();
	}

	public boolean idleMore() throws QTException {
		throw QTSession.notWorking();
	}

	public boolean isPreviewMode() throws QTException {
		throw QTSession.notWorking();
	}

	public boolean isRecordMode() throws QTException {
		throw QTSession.notWorking();
	}

	public void prepare(boolean preview, boolean record) throws QTException {
		throw QTSession.notWorking();
	}

	public void release() throws QTException {
		throw QTSession.notWorking();
	}

	public void setDataOutput(QTFile file, int flags) throws QTException {
		throw QTSession.notWorking();
	}

	public void setGWorld(QDGraphics graphics, Object device) throws QTException {
		throw QTSession.notWorking();
	}

	public void startPreview() throws QTException {
		throw QTSession.notWorking();
	}

	public void startRecord() throws QTException {
		throw QTSession.notWorking();
	}

	public void stop() throws QTException {
		throw QTSession.notWorking();
	}

}
