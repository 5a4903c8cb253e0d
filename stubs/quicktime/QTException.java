/*
 * Stand-in for QuickTime for Java's QTException (QuickTime for Java is a native media engine for
 * Windows and Mac that these machines lack). It carries a message and a QuickTime error code. The
 * program's files call some engine methods without handling it and catch it around others, so it is
 * unchecked.
 */
package quicktime;

public class QTException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public QTException(String message) {
		this(message, 0);
	}

	public QTException(int errorCode) {
		this("QuickTime error " + errorCode, errorCode);
	}

	protected QTException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int errorCode() {
		return errorCode;
	}

	/** The stand-in knows no table of QuickTime's error names, so the code is given as a number. */
	public static String errorCodeToString(int errorCode) {
		return "QuickTime error " + errorCode;
	}
}
