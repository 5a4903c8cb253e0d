/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.movies.media.DataRef;

/** A movie of the native engine. */
public class Movie extends QTObject {
	/**
	 * Unlike QuickTime for Java's Movie, which has a public constructor that makes an empty movie
	 * in memory, this constructor is private, and fromFile and createMovieFile only throw, so this
	 * stub never yields a Movie and its instance methods are unreachable.
	 */
	private Movie() throws QTException {
	}

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		throw QTSession.notWorking();
	}

	public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException {
		throw QTSession.notWorking();
	}

	public Track addTrack(float width, float height, float volume) throws QTException {
		throw QTSession.notWorking();
	}

	public Track addEmptyTrack(Track source, DataRef dataRef) throws QTException {
		throw QTSession.notWorking();
	}

	public Track getTrack(int index) throws QTException {
		throw QTSession.notWorking();
	}

	public Track getIndTrack(int index) throws QTException {
		throw QTSession.notWorking();
	}

	public int getTrackCount() throws QTException {
		throw QTSession.notWorking();
	}

	public QDRect getBounds() throws QTException {
		throw QTSession.notWorking();
	}

	public int getDuration() throws QTException {
		throw QTSession.notWorking();
	}

	public int getTime() throws QTException {
		throw QTSession.notWorking();
	}

	public int getTimeScale() throws QTException {
		throw QTSession.notWorking();
	}

	public float getRate() throws QTException {
		throw QTSession.notWorking();
	}

	public void setRate(float rate) throws QTException {
		throw QTSession.notWorking();
	}

	public void setTimeValue(int time) throws QTException {
		throw QTSession.notWorking();
	}

	public void setVolume(float volume) throws QTException {
		throw QTSession.notWorking();
	}

	public void setActive(boolean active) throws QTException {
		throw QTSession.notWorking();
	}

	public void setGWorld(QDGraphics graphics, Object device) throws QTException {
		throw QTSession.notWorking();
	}

	public void setSelection(int start, int duration) throws QTException {
		throw QTSession.notWorking();
	}

	public Movie copySelection() throws QTException {
		throw QTSession.notWorking();
	}

	public Pict getPict(int time) throws QTException {
		throw QTSession.notWorking();
	}

	public void goToEnd() throws QTException {
		throw QTSession.notWorking();
	}

	public void start() throws QTException {
		throw QTSession.notWorking();
	}

	public void stop() throws QTException {
		throw QTSession.notWorking();
	}

	public void update() throws QTException {
		throw QTSession.notWorking();
	}

	public boolean isDone() throws QTException {
		throw QTSession.notWorking();
	}

	public void flatten(int flags, QTFile file, int creator, int scriptTag, int createFlags, int resId, String name) throws QTException {
		throw QTSession.notWorking();
	}

}
