/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.comp.Component;

/** A native image exporter. */
public class GraphicsExporter extends Component {
	/**
	 * Opens no exporter for fileType, unlike QuickTime, so every later call throws.
	 */
	public GraphicsExporter(int fileType) throws QTException {
	}

	public void setInputGWorld(QDGraphics graphics) throws QTException {
		throw QTSession.notWorking();
	}

	public void setInputGraphicsImporter(GraphicsImporter importer) throws QTException {
		throw QTSession.notWorking();
	}

	public void setOutputFile(QTFile file) throws QTException {
		throw QTSession.notWorking();
	}

	public void setResolution(int horizontal, int vertical) throws QTException {
		throw QTSession.notWorking();
	}

	public int getHorizontalResolution() throws QTException {
		throw QTSession.notWorking();
	}

	public int getVerticalResolution() throws QTException {
		throw QTSession.notWorking();
	}

	public int doExport() throws QTException {
		throw QTSession.notWorking();
	}

	public void drawInputImage(QDGraphics graphics, QDRect source, QDRect dest) throws QTException {
		throw QTSession.notWorking();
	}

}
