/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.qd;

/** A rectangle in QuickDraw coordinates: it keeps the place and size it is given. */
public class QDRect {
	/**
	 * Unlike QuickTime's QDRect, this one has no setters.
	 */
	private final int x, y, width, height;

	public QDRect(int width, int height) {
		this(0, 0, width, height);
	}

	public QDRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		return "QDRect[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
	}
}
