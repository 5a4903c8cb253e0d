/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;

/** The media of a native track; its kinds are the subclasses. */
public class Media extends QTObject {
	protected Media(Track track, int timeScale) throws QTException {
	}

	public Track getTrack() throws QTException {
		throw QTSession.notWorking();
	}

	public int getDuration() throws QTException {
		throw QTSession.notWorking();
	}

	public int getTimeScale() throws QTException {
		throw QTSession.notWorking();
	}

	public int getSampleCount() throws QTException {
		throw QTSession.notWorking();
	}

	public int getSampleDescriptionCount() throws QTException {
		throw QTSession.notWorking();
	}

	public SampleDescription getSampleDescription(int index) throws QTException {
		throw QTSession.notWorking();
	}

	public ComponentDescription getHandlerDescription() throws QTException {
		throw QTSession.notWorking();
	}

	public TimeInfo getNextInterestingTime(int flags, int time, float rate) throws QTException {
		throw QTSession.notWorking();
	}

	public MediaSample getSample(int maxSize, int time, int maxSamples) throws QTException {
		throw QTSession.notWorking();
	}

	public void beginEdits() throws QTException {
		throw QTSession.notWorking();
	}

	public void endEdits() throws QTException {
		throw QTSession.notWorking();
	}

	public int addSample(QTHandle data, int offset, int size, int duration, SampleDescription description, int samples, int flags) throws QTException {
		throw QTSession.notWorking();
	}

}
