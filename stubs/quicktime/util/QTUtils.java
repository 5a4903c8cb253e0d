/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.util;

/** Four-letter codes (OSTypes) packed into ints and back; these need no engine. */
public class QTUtils {
	private QTUtils() {
	}

	/** Packs up to four characters big-endian into an int; a shorter code is padded with spaces. */
	public static int toOSType(String s) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			char c = i < s.length() ? s.charAt(i) : ' ';
			result = (result << 8) | (c & 0xff);
		}
		return result;
	}

	public static String fromOSType(int osType) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++) {
			c[i] = (char) ((osType >>> (24 - 8 * i)) & 0xff);
		}
		return new String(c);
	}

	/** Asks the engine to give back unused native memory; with no engine running none is held. */
	public static void reclaimMemory() {
	}
}
