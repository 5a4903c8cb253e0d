/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.sg;

/** One capture device: its name and flags. */
public class SGDeviceName {
	public final String mName;
	private final int flags;

	public SGDeviceName(String name, int flags) {
		this.mName = name;
		this.flags = flags;
	}

	public String getName() {
		return mName;
	}

	public int getFlags() {
		return flags;
	}
}
