/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.movies.media.DataRef;

/** A native image importer. */
public class GraphicsImporter extends QTObject {
	/**
	 * None of these constructors opens an importer, unlike QuickTime.
	 */
	public GraphicsImporter(int fileType) throws QTException {
	}

	public GraphicsImporter(DataRef dataRef) throws QTException {
	}

	public GraphicsImporter(QTFile file) throws QTException {
	}

	public void setDataReference(DataRef dataRef) throws QTException {
		throw QTSession.notWorking();
	}

	public QDRect getSourceRect() throws QTException {
		throw QTSession.notWorking();
	}

	public QDRect getBoundsRect() throws QTException {
		throw QTSession.notWorking();
	}

	public Pict getAsPicture() throws QTException {
		throw QTSession.notWorking();
	}

}
