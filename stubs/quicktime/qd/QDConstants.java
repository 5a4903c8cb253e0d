/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.qd;

/** QuickDraw pixel formats: the packed 32 and 24 bit ones are named by depth, the others by their four letters. */
public interface QDConstants {
	int k32ARGBPixelFormat = 32;
	int k24RGBPixelFormat = 24;
	int k24BGRPixelFormat = ('2' << 24) | ('4' << 16) | ('B' << 8) | 'G';
	int k32BGRAPixelFormat = ('B' << 24) | ('G' << 16) | ('R' << 8) | 'A';
	int k32ABGRPixelFormat = ('A' << 24) | ('B' << 16) | ('G' << 8) | 'R';
	int k32RGBAPixelFormat = ('R' << 24) | ('G' << 16) | ('B' << 8) | 'A';
}
