/*
 * Stand-in for QuickTime for Java's QTSession: QuickTime for Java is installed but the native
 * QuickTime engine is absent, so open() always throws a QTException and no session is ever open.
 * com.t4l.qt.QTMiddleMan then reports QuickTime as installed but not working.
 */
package quicktime;

public final class QTSession {
	/** The error code QuickTime for Java gives when its native library cannot be started. */
	public static final int NOT_WORKING = -2093;

	private QTSession() {
	}

	/** The exception every engine call of the stand-in gives: QuickTime is not working here. */
	public static QTException notWorking() {
		return new QTException("QuickTime is not working: the native QuickTime engine is not available", NOT_WORKING);
	}

	public static void open() throws QTException {
		throw notWorking();
	}

	public static void close() {
		// No session is ever open, so there is nothing to close.
	}

	public static boolean isInitialized() {
		return false;
	}

	public static int getMajorVersion() throws QTException {
		throw notWorking();
	}

	public static boolean isVRInitialized() {
		return false;
	}

	public static void initializeVR() throws QTException {
		throw notWorking();
	}
}
