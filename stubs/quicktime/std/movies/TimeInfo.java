/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies;

/** A time and a duration in a movie or media time scale. */
public class TimeInfo {
	public final int time;
	public final int duration;

	public TimeInfo(int time, int duration) {
		this.time = time;
		this.duration = duration;
	}
}
