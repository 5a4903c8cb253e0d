/*
 * Finds no header: getHeader returns null for every kind and input.
 */
package de.rennotro.dsj.util;

// ---------- no header --------------------------------------

	final class NullHeaderParser extends BitstreamParser {
		
		public final byte[] getHeader(int af, byte[] bsAux) {
			return null;
		}
	}
