/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.sg;

/** The capture devices of a channel and which of them is selected. */
public class SGDeviceList {
	private final SGDeviceName[] names;
	private final int selectedIndex;

	public SGDeviceList(SGDeviceName[] names, int selectedIndex) {
		this.names = names.clone();
		this.selectedIndex = selectedIndex;
	}

	public int getCount() {
		return names.length;
	}

	public int getSize() {
		return names.length;
	}

	public SGDeviceName getDeviceName(int index) {
		return names[index];
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
