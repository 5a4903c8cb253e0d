/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.QTObject;
import quicktime.std.movies.AtomContainer;

/** The native sound compression settings dialog. */
public class SoundCompressionDialog extends QTObject {
	/**
	 * Succeeds with no engine, unlike QuickTime, which opens a native component.
	 */
	public SoundCompressionDialog() throws QTException {
	}

	public void setSettings(AtomContainer settings) throws QTException {
		throw QTSession.notWorking();
	}

	public int getInfoCompression() throws QTException {
		throw QTSession.notWorking();
	}

	public int getInfoChannelCount() throws QTException {
		throw QTSession.notWorking();
	}

	public float getInfoSampleRate() throws QTException {
		throw QTSession.notWorking();
	}

}
