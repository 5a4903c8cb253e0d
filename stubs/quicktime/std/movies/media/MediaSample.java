/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies.media;

import quicktime.util.QTHandle;

/** Samples read from a media: their data, time, duration, count and flags. */
public class MediaSample {
	public final QTHandle data;
	public final int time;
	public final int duration;
	public final int numberOfSamples;
	public final int flags;

	public MediaSample(QTHandle data, int time, int duration, int numberOfSamples, int flags) {
		this.data = data;
		this.time = time;
		this.duration = duration;
		this.numberOfSamples = numberOfSamples;
		this.flags = flags;
	}
}
