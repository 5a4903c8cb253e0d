/*
 * Locates fcc from off, then copies the atom that begins four bytes earlier, using the size read
 * there; returns null when fcc is absent.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class QuickTimeAtomParser extends AtomParser {

	public final byte[] getAtom(String fcc, byte[] data, int off) {
		int p = DSJUtils.findFCC(data, off, fcc, true), s;
		if(p < 0) return null;
		byte[] b = new byte[s = DSJUtils.readInt(data, p - 4)];
		System.arraycopy(data, p - 4, b, 0, s);
		return b;
	}
}
