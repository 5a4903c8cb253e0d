/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTHandle;

/** A native container of settings atoms. */
public class AtomContainer extends QTHandle {
	public AtomContainer() throws QTException {
		super(0, true);
	}

	public static AtomContainer fromQTHandle(QTHandle handle) throws QTException {
		throw QTSession.notWorking();
	}

	public AtomData getAtomData(Atom atom) throws QTException {
		throw QTSession.notWorking();
	}

	public int getAtomDataSize(Atom atom) throws QTException {
		throw QTSession.notWorking();
	}

	public int getAtomType(Atom atom) throws QTException {
		throw QTSession.notWorking();
	}

	public Atom nextChildAnyType(Atom parent, Atom previous) throws QTException {
		throw QTSession.notWorking();
	}

	public void setAtomData(Atom atom, byte[] data) throws QTException {
		throw QTSession.notWorking();
	}
}
