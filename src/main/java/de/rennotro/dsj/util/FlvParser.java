/*
 * Reads FLV data from byte arrays. getHeader copies either the 9-byte file header, found by
 * searching for the "FLV" signature, or an 11-byte tag header. parseInt walks a header field by
 * field and returns the field whose property code matches; a negative code logs every field
 * instead and returns -1. parseObject decodes one typed value by its first byte, and recurses
 * through parseObjectProperties and parseStrictArray for nested objects and arrays. The pType
 * values 12, 13 and 14 select file header, tag header or object data in every method.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.rtmp.AMF;

import java.util.Vector;

final class FlvParser extends BitstreamParser {

	FlvParser() {
		type = 12;
	}
	
	public final byte[] getHeader(int pType, byte[] in, int start, int end) {
		byte[]b;
		switch(pType) {				
			case 12: //file header
				int off = -1;
				// The signature is searched for across the whole array, so start and end play no
				// part for this pType.
				if((off = findBytes(in, "FLV")) < 0) return null;
				b = new byte[9]; System.arraycopy(in, off, b, 0, b.length);	
				return b;				
			case 13: //tag header
				// Only three first-byte values are accepted; any other value returns null.
				if((in[start]&0xFF) == 0x08 || (in[start]&0xFF) == 0x09 || (in[start]&0xFF) == 0x12) {
					b = new byte[11]; System.arraycopy(in, start, b, 0, b.length);
				}
				else return null;
				return b;
		}			

		return null;
	}

	/**
	 * Each field is checked right after it is read and returned on a match, so only the bytes
	 * before the requested field are touched; an unknown non-negative code returns -1.
	 */
	public final int parseInt(int pType, byte[] in, int start, int end, int property) {
		switch(pType) {
			case 12: //file header
				int i = start;
				if(property < 0) DSJUtils.logln("FLV header: ");
				int ver = in[i+3]&0xFF;
				if(property == 12000) return ver;
				if(property < 0) DSJUtils.logln("  version: "+ver);
				// The flags byte at offset 4 keeps audio in bit 2 and video in bit 0; e.g. 0x05
				// gives tfa 1 and tfv 1.
				int tfa = (in[i+4]&0x4) >> 2;
				if(property == 12001) return tfa;
				if(property < 0) DSJUtils.logln("  typeFlagsAudio: "+tfa);
				int tfv = in[i+4]&0x1;
				if(property == 12002) return tfv;
				if(property < 0) DSJUtils.logln("  typeFlagsVideo: "+tfv);
				int doff = DSJUtils.readInt(in, i+5);
				if(property == 12003) return doff;
				if(property < 0) DSJUtils.logln("  dataOffset: " + doff);
				return -1;
			case 13: //tag header
				i = start;
				if(property < 0) DSJUtils.logln("FLV tag: ");
				// Tag layout is 1 type byte, 3 size bytes, 3 time bytes, 1 time extension byte and
				// 3 stream-id bytes: 11 bytes in all, matching the length getHeader copies.
				int type = in[i]&0xFF;
				if(property == 12010) return type;
				if(property < 0) DSJUtils.logln("  type: " + type);
				i++;
				int size = DSJUtils.readInt(in, i, 3);
				if(property == 12011) return size;
				if(property < 0) DSJUtils.logln("  size: " + size);
				i += 3;
				int time = DSJUtils.readInt(in, i, 3);
				if(property == 12012) return time;
				if(property < 0) DSJUtils.logln("  time: " + time);
				i += 3;
				int time_ext = in[i]&0xFF;
				if(property == 12013) return time_ext;
				if(property < 0) DSJUtils.logln("  time, ext: " + time_ext);
				i++;
				int sid = DSJUtils.readInt(in, i, 3);
				if(property == 12014) return sid;
				if(property < 0) DSJUtils.logln("  streamID: " + sid);
				
				return -1;
			case 14: //object property
				// Code 12030 returns the position just past the object at start rather than a
				// field value.
				if(property == 12030) return skipObjectProperties(in, start, end);
				
				i = start;
				int osize = DSJUtils.readInt(in, i);				
				if(property == 12020) return osize;
				if(property < 0) DSJUtils.logln("  prev. tag size: " + osize);
				return -1;
		}
		
		return -1;
	}

	public final Object parseObject(int pType, byte[] in, int start, int end, int property) {
		if(pType != 14) return null;
		
		// The first byte is the type marker and the value begins at start+1; unlisted markers
		// return null, the same result as the null and longstring cases.
		switch(in[start]) {
			case 0x00: //number
				return new Double(DSJUtils.readDouble_LE(in, start+1));
			case 0x01: //bool
				return new Boolean(in[start+1] == 1);
			case 0x02: //string
				return AMF.readString(in, start+1);
			case 0x03: //object
				return parseObjectProperties(in, start, end);
			// Counts bytes with the high bit set to find the span, then ORs in 7 bits per byte,
			// most significant first; e.g. 0x81 0x05 gives bytes=1, so val = (1<<7)|5 = 133.
			// Running off the array returns whatever val held when it failed.
			case 0x04: { //variable length integer, 7 bits per byte
				int ps = start+1;
				int val = 0;
				try {
					int bytes = 1;
					while((in[ps++]&0x80) != 0) bytes++;
					bytes--;
					for(ps = start+1; bytes >= 0; ps++) {
						val |= (in[ps]&0x7F) << bytes*7;
						bytes--;
					}
				} catch(Exception e) { }
				return new Integer(val);
			}
			case 0x05: //null
				return null;
			case 0x0A: //strict array
				return parseStrictArray(in, start, end);
			case 0x0B: //date
				return new Double(DSJUtils.readDouble_LE(in, start+1));
			case 0x0C: //longstring
                return null;
		}
		
		return null;
	}
	
	/**
	 * Returns a flat array alternating key and decoded value. The scan stops at the object's
	 * length from AMF.objectLength, or at end when that is negative. Each key is passed over as
	 * its length plus 2. Any exception ends the loop and keeps what was read so far.
	 */
	private Object[] parseObjectProperties(byte[]in, int start, int end) {
		int ose = -1;
		if((ose = AMF.objectLength(in, start, end)) < 0) ose = end;
		
		Vector out = new Vector();
		int ps = start+1;
		while(ps < ose) {
			try {
				String s = AMF.readString(in, ps);			
				out.add(s);			
				ps += s.length() + 2;
				out.add(parseObject(14, in, ps, ose, 0));
				ps += AMF.objectLength(in, ps, end);
			}catch(Exception e) {e.printStackTrace(); break;}
		}
		
		Object[] ret = new Object[out.size()];
		out.copyInto(ret);
		
		return ret;
	}
	
	/**
	 * Steps over each key and each value by length alone, without decoding them. It stops when an
	 * entry makes no progress or throws, so a zero length cannot loop forever.
	 */
	private static int skipObjectProperties(byte[]in, int start, int end) {
		int ose = -1;
		if((ose = AMF.objectLength(in, start, end)) < 0) ose = end;
		
		int ps = start+1;
		while(ps < ose) {
			try {
				int prev = ps;
				ps += AMF.objectLength(in, ps, end);			
				ps += AMF.objectLength(in, ps, end);
				if(ps <= prev) break;
			}catch(Exception e) { break; }
		}
		return ps;
	}
	
	/**
	 * An element count at start+1 is followed by the elements from start+5. Reading ends at that
	 * count, at end or the array's end, at a non-positive element length, or on an exception, so a
	 * bad count yields a shorter array.
	 */
	private Object[] parseStrictArray(byte[]in, int start, int end) {
		int aLen = DSJUtils.readInt(in, start+1);
		int ps = start+5;
		
		Vector out = new Vector();
		while(out.size() < aLen && ps < end && ps < in.length) {
			try {
				out.add(parseObject(14, in, ps, end, 0));			
				int oLen = AMF.objectLength(in, ps, end);
				if(oLen <= 0) break;
				ps += oLen;
			}catch(Exception e) {break; }
		}
		
		Object[] ret = new Object[out.size()];
		out.copyInto(ret);

		return ret;
	}


	
	private static int findBytes(byte[]in, String s) {
		outer:
			for(int i = 0; i < in.length - s.length(); i++) {
				for(int j = 0; j < s.length(); j++) {
					if(in[i+j] != s.getBytes()[j]) continue outer;
					if(j == s.length()-1) return i;
				}
			}
		return -1;
	}
}
