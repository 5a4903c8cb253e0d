/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.app.view;

import quicktime.io.QTFile;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;

/** Draws what a native image importer reads. */
public class GraphicsImporterDrawer extends QTObject {
	/**
	 * QTObject's constructor throws here; QuickTime builds a drawer.
	 */
	public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException {
	}

	public QDRect getOriginalSize() throws QTException {
		throw QTSession.notWorking();
	}

	public GraphicsImporterDrawer(QTFile file) throws QTException {
	}
}
