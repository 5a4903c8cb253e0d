/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.image;

/** What compressing one frame gave: the size of its data and its similarity to the frame before. */
public class CompressedFrameInfo {
	private final int dataSize;
	private final int similarity;

	public CompressedFrameInfo(int dataSize, int similarity) {
		this.dataSize = dataSize;
		this.similarity = similarity;
	}

	public int getDataSize() {
		return dataSize;
	}

	public int getSimilarity() {
		return similarity;
	}
}
