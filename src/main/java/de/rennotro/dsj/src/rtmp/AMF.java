/*
 * Reads and writes AMF0 values as raw bytes in arrays the caller supplies, and builds RTMP chunk
 * headers. Each encoder or writer puts its bytes at the given offset and returns the offset just
 * past them, so calls can be chained to lay out one message in a single buffer that the caller has
 * sized. objectLength works the other way: starting from a type marker, it measures how many bytes
 * a value takes and gives -1 for unknown markers or short input. createAMFHeader allocates a
 * packet with the header and then the body.
 */
package de.rennotro.dsj.src.rtmp;

import de.rennotro.dsj.DSJUtils;

/**
 * AMF serialisation methods.
 */
public class AMF {

	/**
	 * Type markers, written as the first byte of an encoded value and matched by objectLength.
	 */
	public static final int NUM = 0;
	public static final int BOOL = 1;
	public static final int STRING = 2;
	public static final int OBJECT = 3;
	public static final int INT = 4;		//32-bit
	public static final int NULL = 5;
	public static final int UNDEFINED = 6;
	public static final int REF = 7;
	public static final int ECMA_ARRAY = 8;
	public static final int END = 9;
	public static final int STRICT_ARRAY = 10;
	public static final int XML = 11;
	public static final int BYTE_ARRAY = 12;
	public static final int SHORT = 16;

	/**
	 * Fixed byte counts that objectLength returns; LOF_NUM 9 matches what encodeNum writes (marker
	 * plus eight bytes), and LOF_BOOL 2 matches encodeBool.
	 */
	public static final int LOF_NULL = 1;
	public static final int LOF_BOOL = 2;
	public static final int LOF_INT = 4;
	public static final int LOF_NUM = 9;
	public static final int LOF_REF = 12;
	public static final int LOF_SWFDATE = 11;

	/**
	 * A string equal to this is written as the one-byte UNDEFINED marker, not as a string.
	 */
	public static final String STR_UNDEFINED = "undefined";
	public static final String STR_TRUE = "true";
	public static final String STR_FALSE = "false";

	/**
	 * Skip over amf-data type. Extra values like version numbers or chunk sizes not supported.
	 */
	public static int objectLength(byte[] stamp, int start, int maxstop) {
		// -1 is the error result in every branch, so callers must check for it before they add it
		// to an offset.
		if (start < 0 || start >= stamp.length) return -1;
		switch (stamp[start] & 0xff) {
		case STRING:
			if (start + 2 >= stamp.length) return -1;
			// The length is the big-endian 16-bit field after the marker, plus 3 for the marker
			// and the field; for example 02 00 05 gives 5+3=8.
			return ((((stamp[start+1] & 0xff)<<8) | (stamp[start+2] & 0xff)) + 3);	
		// Scans forward for the 00 00 09 end sequence, and the length counts those three bytes.
		case OBJECT: for (int i = start; i < stamp.length-2; i++) {
			if (stamp[i] ==0x00 && stamp[i+1] == 0x00 && stamp[i+2] == 0x09) return i+3-start;
			}
			// no end marker found, object extends to the given limit
			return maxstop-start;
		case STRICT_ARRAY: {
			// Nested strict-array headers are 5 bytes each (marker plus 4-byte count), and mult is
			// the product of the counts so far, so each inner header and the final element are
			// counted once per outer element. For example, counts 2 then 3 around a NUM give 5 +
			// 2*5 = 15, mult 6, then 15 + 6*9 = 69.
			long total = 0, mult = 1;
			int pos = start;
			while (pos < stamp.length && (stamp[pos] & 0xff) == STRICT_ARRAY) {
				if (pos + 5 > stamp.length) return -1;
				int count = DSJUtils.readInt(stamp, pos+1);
				if (count < 0) return -1;
				total += mult*5;
				mult *= count;
				// Guards the later cast to int, since mult and total are kept as long.
				if (mult > Integer.MAX_VALUE) return -1;
				pos += 5;
				}
			// The element type is read at the first byte after the last array header, and every
			// element is taken to have that length.
			int el = objectLength(stamp, pos, maxstop);
			if (el < 0) return -1;
			total += mult*el;
			if (total > Integer.MAX_VALUE) return -1;
			return (int)total;
			}
		case NUM:	return LOF_NUM;
		case SHORT: return 2;
		case INT: return LOF_INT;
		case XML: return LOF_SWFDATE;
		case BOOL:	return LOF_BOOL;
		case NULL: return LOF_NULL;
		}
		return -1;
		}

	/**
	 * Writes the NUM marker and then the 64 bits big-endian; callers pass Double.doubleToLongBits,
	 * so 1.0 becomes 00 3F F0 00 00 00 00 00 00.
	 */
	public static int encodeNum(long num, byte[] target, int offset) {
		target[offset++] = 0x00;
		for (int i = 0; i < 8; i++)	target[offset++] = (byte)(num >> 8*(7-i));
		return offset;
		}

	/**
	 * No marker, and bits above 16 are dropped; 258 becomes 01 02.
	 */
	public static int encodeShort(int num, byte[] target, int offset) {
		for (int i = 0; i < 2; i++)	target[offset++] = (byte)(num >> 8*(1-i));
		return offset;
		}

	public static int encodeInt(int num, byte[] target, int offset) {
		for (int i = 0; i < 4; i++)	target[offset++] = (byte)(num >> 8*(3-i));
		return offset;
		}

	/**
	 * 0x01 is the BOOL marker.
	 */
	public static int encodeBool(boolean b, byte[] target, int offset) {
		target[offset++] = 0x01;
		target[offset++] = (byte)(b ? 0x01 : 0x00);
		return offset;
		}

	/**
	 * A null string writes nothing and returns the offset unchanged. addTag controls the STRING
	 * marker, and the length prefix is s.length().
	 */
	public static int encodeString(String s, boolean addTag, byte[] target, int offset) {
		if (s == null) return offset;

		if (s.equals(STR_UNDEFINED)){
			target[offset++] = UNDEFINED;
			return offset;
			}
		if (addTag) target[offset++] = STRING;
		target[offset++] = (byte)(s.length() >> 8);
		target[offset++] = (byte)(s.length());
		for (int i = 0; i < s.length(); i++) target[offset++] = s.getBytes()[i];
		return offset;
		}
	
	public static int encodeNull(byte[] target, int offset) {
		target[offset++] = NULL;
		return offset;
		}

	/**
	 * The offset comes first here and in writeObjectEnd, which is the reverse of the encoders.
	 */
	public static int writeObjectStart(int offset, byte[] target) {
		target[offset++] = OBJECT;
		return offset;
		}
	
	public static int writeObjectEnd(int offset, byte[] target) {
		// Writes the 00 00 09 end sequence that objectLength searches for.
		target[offset++] = 0;
		target[offset++] = 0;
		target[offset++] = END;
		return offset;
		}

	public static String readString(byte[] amf, int offs) {
		// offs points at the two length bytes, not at a marker.
		int l = ((amf[offs] & 0xff)<<8) | (amf[offs+1] & 0xff);
		byte[] b = new byte[l];
		System.arraycopy(amf, offs+2, b, 0, l);
		return new String(b);
		}
	                   
	/**
	 * lof picks the header form (12, 8, 4 or 1 bytes). The top two bits of the first byte are 00,
	 * 01, 10 or 11 in that order, and the low six bits hold cid. Any other lof leaves the header
	 * zeroed.
	 */
	public static byte[] createAMFHeader(int lof, int cid, byte[] time, int bodysize, int type, int streamId, byte[] body) {
		int i;
		byte[] packet = null;
		if (body == null) packet = new byte[lof];
			else packet = new byte[lof+body.length];

		switch (lof) {
		case 1:
			if (body == null) return new byte[] {(byte)(0xc0 | (cid & 0x3f))};
			packet[0] = (byte)(0xc0 | (cid & 0x3f));
			break;
		case 12:
			packet[0] = (byte)(0x00 | (cid & 0x3f));
			packet[3] = 0;
			// Body size is written big-endian in three bytes, while the stream id below is written
			// little-endian.
			for (i = 0; i < 3; i++) packet[i+4] = (byte)(bodysize >> 8*(2-i));
			packet[7] = (byte)type;
			if (streamId < 0) streamId = 0;
			for (i = 0; i < 4; i++) packet[i+8] = (byte)(streamId >> (8*i));
			break;
		case 8:
			packet[0] = (byte)(0x40 | (cid & 0x3f));
			packet[3] = 0;
			// In the 8-byte form, a negative bodysize means the body's own length is used.
			if (bodysize < 0 && body != null) bodysize = body.length;
			for (i = 0; i < 3; i++) packet[i+4] = (byte)(bodysize >> 8*(2-i));
			packet[7] = (byte)type;
			break;
		case 4:
			packet[0] = (byte)(0x80 | (cid & 0x3f));
			packet[3] = 0;
			break;
		}
		// time must hold at least three bytes, which are copied into header bytes 1 to 3.
		if (time != null) System.arraycopy(time, 0, packet, 1, 3);
		if (body != null) System.arraycopy(body, 0, packet, lof, body.length);
		return packet;	
		}
	
	}
