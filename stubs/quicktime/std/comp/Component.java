/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTObject;

/** A native component (an exporter, importer or codec), found by its type and subtype codes. */
public class Component extends QTObject {
	protected Component() throws QTException {
	}

	/**
	 * Ignores both codes and opens nothing, unlike QuickTime.
	 */
	public Component(int type, int subType) throws QTException {
	}
}
