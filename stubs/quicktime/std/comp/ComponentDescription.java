/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.comp;

/** Names a kind of component by its type, subtype and maker codes. */
public class ComponentDescription {
	public final int type;
	public final int subType;
	public final int manufacturer;

	public ComponentDescription(int type, int subType, int manufacturer) {
		this.type = type;
		this.subType = subType;
		this.manufacturer = manufacturer;
	}
}
