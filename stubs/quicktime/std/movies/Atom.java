/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies;

/** The place of one atom within an atom container. */
public class Atom {
	private final int atom;

	public Atom(int atom) {
		this.atom = atom;
	}

	public int getAtom() {
		return atom;
	}
}
