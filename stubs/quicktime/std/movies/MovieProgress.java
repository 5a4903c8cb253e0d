/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies;

/** Told how far a long movie operation (such as an export) has come; returning 0 lets it go on. */
public interface MovieProgress {
	int execute(Movie movie, int message, int operation, float percentDone);
}
