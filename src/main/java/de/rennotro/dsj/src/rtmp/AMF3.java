package de.rennotro.dsj.src.rtmp;

/**
 * Encoders for the AMF3 values (types 0x100 | marker in AMFType). Like AMF's encoders they
 * write from offset and return the offset behind the value.
 */
public class AMF3 {
	public static final int UNDEFINED = 0;
	public static final int INTEGER = 4;
	public static final int DOUBLE = 5;
	public static final int STRING = 6;

	/**
	 * Writes a 29 bit integer in its 4 byte form (three bytes of 7 bits, each with the
	 * continuation bit, and a last byte of 8 bits), so every value has the same length. Without a
	 * target only the length is returned.
	 */
	public static int encodeVarLengthInt(int num, byte[] target, int offset) {
		// Without a target the length is always 4.
		if (target == null) return offset+4;
		// Only the low 29 bits are kept. Example: 300 is written as 0x80 0x80 0x81 0x2C.
		num &= 0x1fffffff;
		target[offset++] = (byte)(0x80 | ((num >> 22) & 0x7f));
		target[offset++] = (byte)(0x80 | ((num >> 15) & 0x7f));
		target[offset++] = (byte)(0x80 | ((num >> 8) & 0x7f));
		target[offset++] = (byte)num;
		return offset;
		}

	/** Writes the double marker and the 8 bytes of the value's bits, high byte first. */
	public static int encodeDouble(long bits, byte[] target, int offset) {
		target[offset++] = DOUBLE;
		// The bits are written high byte first.
		for (int i = 0; i < 8; i++) target[offset++] = (byte)(bits >> 8*(7-i));
		return offset;
		}

	/**
	 * Writes an inline string: the marker (when addTag is set), its length shifted left by one
	 * with the inline bit set, as a 2 byte integer, and the characters, one byte each. Strings
	 * have to stay under 8192 chars; "undefined" becomes the single UNDEFINED marker.
	 */
	public static int encodeString(String s, boolean addTag, byte[] target, int offset) {
		// A null string writes nothing and leaves offset unchanged.
		if (s == null) return offset;
		if (s.equals(AMF.STR_UNDEFINED)) {
			target[offset++] = UNDEFINED;
			return offset;
			}
		if (addTag) target[offset++] = STRING;
		// The length has to fit 14 bits. Example: "abc" gives ref 7, written as 0x80 0x07. 8191
		// chars give 0x3FFF, the largest value that fits.
		int ref = (s.length() << 1) | 1;
		target[offset++] = (byte)(0x80 | ((ref >> 7) & 0x7f));
		target[offset++] = (byte)(ref & 0x7f);
		byte[] b = s.getBytes();
		for (int i = 0; i < s.length(); i++) target[offset++] = b[i];
		return offset;
		}
}
