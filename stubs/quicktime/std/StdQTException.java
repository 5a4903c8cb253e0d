/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
	private static final long serialVersionUID = 1L;

	public StdQTException(String message) {
		super(message);
	}

	public StdQTException(int errorCode) {
		super(errorCode);
	}
}
