/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

/** Picks a codec by its component id; the two special ones ask for any codec or the most faithful one. */
public class CodecComponent {
	public static final CodecComponent anyCodec = new CodecComponent(0);
	public static final CodecComponent bestFidelityCodec = new CodecComponent(-1);

	private final int id;

	public CodecComponent(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
