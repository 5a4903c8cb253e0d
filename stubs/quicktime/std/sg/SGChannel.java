/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.QTObject;

/** A channel of the sequence grabber; the sound and video channels are its kinds. */
public class SGChannel extends QTObject {
	/**
	 * Creates no native channel, unlike QuickTime, and ignores grabber.
	 */
	protected SGChannel(SequenceGrabber grabber) throws QTException {
	}

	public void setUsage(int usage) throws QTException {
		throw QTSession.notWorking();
	}

	public int getUsage() throws QTException {
		throw QTSession.notWorking();
	}

	public void settingsDialog() throws QTException {
		throw QTSession.notWorking();
	}

	public SGDeviceList getDeviceList(int flags) throws QTException {
		throw QTSession.notWorking();
	}

	public void setDevice(String name) throws QTException {
		throw QTSession.notWorking();
	}

}
