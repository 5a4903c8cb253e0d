/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.QTObject;

/** The codecs the native engine has installed. */
public class CodecNameList extends QTObject {
	/**
	 * Ignores showAll and builds no list, unlike QuickTime.
	 */
	public CodecNameList(int showAll) throws QTException {
	}

	public int getCount() throws QTException {
		throw QTSession.notWorking();
	}

	public CodecName getNth(int index) throws QTException {
		throw QTSession.notWorking();
	}

}
