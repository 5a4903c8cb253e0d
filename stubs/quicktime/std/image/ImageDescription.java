/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.movies.media.SampleDescription;

/** The description of compressed image samples. */
public class ImageDescription extends SampleDescription {
	private ImageDescription() throws QTException {
	}

	public String getName() throws QTException {
		throw QTSession.notWorking();
	}

	public int getCType() throws QTException {
		throw QTSession.notWorking();
	}

}
