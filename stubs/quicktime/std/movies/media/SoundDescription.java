/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;

/** The description of sound samples. */
public class SoundDescription extends SampleDescription {
	private SoundDescription() throws QTException {
	}

	public int getDataFormat() throws QTException {
		throw QTSession.notWorking();
	}

	public int getNumberOfChannels() throws QTException {
		throw QTSession.notWorking();
	}

	public int getNumChannels() throws QTException {
		throw QTSession.notWorking();
	}

	public int getSampleSize() throws QTException {
		throw QTSession.notWorking();
	}

	public float getSampleRate() throws QTException {
		throw QTSession.notWorking();
	}

}
