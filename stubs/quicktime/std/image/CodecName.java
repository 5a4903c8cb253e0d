/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

/** One installed codec: its four-letter type code and its name. */
public class CodecName {
	private final int cType;
	private final String typeName;

	public CodecName(int cType, String typeName) {
		this.cType = cType;
		this.typeName = typeName;
	}

	public int getCType() {
		return cType;
	}

	public String getTypeName() {
		return typeName;
	}
}
