/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.io;

import java.io.File;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.movies.Movie;

/** A file that QuickTime opens; the path itself is plain java.io.File. */
public class QTFile extends File {
	private static final long serialVersionUID = 1L;

	public QTFile(String path) {
		super(path);
	}

	public QTFile(File file) {
		super(file.getPath());
	}

	public Movie createMovieFile(int creator, int flags) throws QTException {
		throw QTSession.notWorking();
	}
}
