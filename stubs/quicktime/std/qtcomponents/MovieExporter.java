/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;

/** A native movie exporter. */
public class MovieExporter extends Component {
	/**
	 * Both constructors succeed here without the engine, unlike QuickTime, which opens a native
	 * exporter component in them.
	 */
	public MovieExporter(int subType) throws QTException {
	}

	public MovieExporter(Component component) throws QTException {
	}

	public boolean doUserDialog(Movie movie, Track track, int start, int duration) throws QTException {
		throw QTSession.notWorking();
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws QTException {
		throw QTSession.notWorking();
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws QTException {
		throw QTSession.notWorking();
	}

	public void setProgressProc(MovieProgress progress) throws QTException {
		throw QTSession.notWorking();
	}

	public void toFile(QTFile file, Movie movie, Track track, int start, int duration) throws QTException {
		throw QTSession.notWorking();
	}

	public boolean validate(Movie movie, Track track) throws QTException {
		throw QTSession.notWorking();
	}

}
