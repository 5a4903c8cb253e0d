/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;

/** A block of memory owned by the native engine. */
public class QTHandle extends QTObject {
	/**
	 * Keeps none of data, unlike QuickTime, which copies it into native memory.
	 */
	public QTHandle(byte[] data) throws QTException {
	}

	public QTHandle(int size, boolean clear) throws QTException {
	}

	public int getSize() throws QTException {
		throw QTSession.notWorking();
	}

	public void setSize(int size) throws QTException {
		throw QTSession.notWorking();
	}

	public byte[] getBytes() throws QTException {
		throw QTSession.notWorking();
	}

	public void copyToArray(int offset, byte[] dest, int destOffset, int length) throws QTException {
		throw QTSession.notWorking();
	}

	public void copyFromArray(int offset, byte[] src, int srcOffset, int length) throws QTException {
		throw QTSession.notWorking();
	}
}
