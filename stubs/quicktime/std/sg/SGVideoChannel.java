/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDRect;

public class SGVideoChannel extends SGChannel {
	public SGVideoChannel(SequenceGrabber grabber) throws QTException {
		super(grabber);
	}

	public void setBounds(QDRect bounds) throws QTException {
		throw QTSession.notWorking();
	}

	public SGDeviceName getDataSourceName() throws QTException {
		throw QTSession.notWorking();
	}

}
