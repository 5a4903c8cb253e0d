/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;

import quicktime.std.movies.Track;

public class MusicMedia extends Media {
	/**
	 * Adds no media to the track, unlike QuickTime.
	 */
	public MusicMedia(Track track, int timeScale) throws QTException {
		super(track, timeScale);
	}

	public SampleDescription getMusicDescription(int index) throws QTException {
		throw QTSession.notWorking();
	}
}
