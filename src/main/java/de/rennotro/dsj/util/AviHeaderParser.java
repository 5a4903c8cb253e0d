/*
 * Reads AVI header chunks out of a raw byte buffer. A header kind is picked by an int code.
 * getNextHeaderStart finds where that kind's four-character code occurs from a given offset.
 * getHeader copies out the payload that follows the code and its little-endian size word. parseInt
 * decodes little-endian 4-byte fields from a payload at fixed offsets that depend on the header
 * kind. A second code picks one field, or -1 logs them all.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Locates and reads the header chunks of an AVI bitstream.
 */
final class AviHeaderParser extends BitstreamParser{

	/**
	 * Only header codes 13002 and 13003 have a field layout. The result is -1 in logging mode, for
	 * any other header, or for a field code that the header's switch does not list. A field whose
	 * stored value is -1 returns the same thing. The size argument is not read.
	 */
	public final int parseInt(int header, byte[] buffer, int offset, int size, int idx){
		switch(header){
			case 13002:

			// Logging mode prints every field of the layout and then reaches the break, so the
			// method still returns -1.
			if(idx == -1){
			DSJUtils.logln("AVI_MSEC_FR: " + DSJUtils.readInt_LE(buffer, offset, 4));
			DSJUtils.logln("AVI_MAX_BYTES: " + DSJUtils.readInt_LE(buffer, offset+4, 4));
			DSJUtils.logln("AVI_FLAGS: " + DSJUtils.readInt_LE(buffer, offset+12, 4));
			DSJUtils.logln("AVI_TOTAL_FR: " + DSJUtils.readInt_LE(buffer, offset+16, 4));
			DSJUtils.logln("AVI_INIT_FR: " + DSJUtils.readInt_LE(buffer, offset+20, 4));
			DSJUtils.logln("AVI_NUM_STREAMS: " + DSJUtils.readInt_LE(buffer, offset+24, 4));
			DSJUtils.logln("AVI_BUF_SIZE: " + DSJUtils.readInt_LE(buffer, offset+28, 4));
			DSJUtils.logln("AVI_WIDTH: " + DSJUtils.readInt_LE(buffer, offset+32, 4));
			DSJUtils.logln("AVI_HEIGHT: " + DSJUtils.readInt_LE(buffer, offset+36, 4));
			DSJUtils.logln("AVI_SCALE: " + DSJUtils.readInt_LE(buffer, offset+40, 4));
			DSJUtils.logln("AVI_RATE: " + DSJUtils.readInt_LE(buffer, offset+44, 4));
			DSJUtils.logln("AVI_START: " + DSJUtils.readInt_LE(buffer, offset+48, 4));
			DSJUtils.logln("AVI_LENGTH: " + DSJUtils.readInt_LE(buffer, offset+52, 4));
		}
		else switch(idx){
			// Each field is four bytes read little-endian from offset plus a fixed displacement.
			// For example, width at offset 100 comes from bytes 132 to 135. The four bytes at
			// offset+8 are not exposed in this layout.
			case 13010: return DSJUtils.readInt_LE(buffer, offset,  4); //AVI_MSEC_FR
			case 13011: return DSJUtils.readInt_LE(buffer, offset+4,  4); //AVI_MAX_BYTES
			case 13012: return DSJUtils.readInt_LE(buffer, offset+12,  4); //AVI_FLAGS
			case 13013: return DSJUtils.readInt_LE(buffer, offset+16,  4); //AVI_TOTAL_FR
			case 13014: return DSJUtils.readInt_LE(buffer, offset+20,  4); //AVI_INIT_FR
			case 13015: return DSJUtils.readInt_LE(buffer, offset+24,  4); //AVI_NUM_STREAMS
			case 13016: return DSJUtils.readInt_LE(buffer, offset+28,  4); //AVI_BUF_SIZE
			case 13017: return DSJUtils.readInt_LE(buffer, offset+32,  4); //AVI_WIDTH
			case 13018: return DSJUtils.readInt_LE(buffer, offset+36,  4); //AVI_HEIGHT
			case 13019: return DSJUtils.readInt_LE(buffer, offset+40,  4); //AVI_SCALE
			case 13020: return DSJUtils.readInt_LE(buffer, offset+44,  4); //AVI_RATE
			case 13021: return DSJUtils.readInt_LE(buffer, offset+48,  4); //AVI_START
			case 13022: return DSJUtils.readInt_LE(buffer, offset+52,  4); //AVI_LENGTH
		}
			// Without this break an unmatched field code would fall into case 13003 and run its
			// logging or lookup on the same bytes.
			break;

			case 13003:
			if(idx == -1){
			DSJUtils.logln("AVI_FCC_TYPE: " + DSJUtils.hex(DSJUtils.readInt_LE(buffer, offset, 4)));
			DSJUtils.logln("AVI_FCC_HANDLER: " + DSJUtils.hex(DSJUtils.readInt_LE(buffer, offset+4, 4)));
			DSJUtils.logln("AVI_FLAGS: " + DSJUtils.readInt_LE(buffer, offset+8, 4));
			DSJUtils.logln("AVI_INIT_FR: " + DSJUtils.readInt_LE(buffer, offset+16, 4));
			DSJUtils.logln("AVI_SCALE: " + DSJUtils.readInt_LE(buffer, offset+20, 4));
			DSJUtils.logln("AVI_RATE: " + DSJUtils.readInt_LE(buffer, offset+24, 4));
			DSJUtils.logln("AVI_START: " + DSJUtils.readInt_LE(buffer, offset+28, 4));
			DSJUtils.logln("AVI_LENGTH: " + DSJUtils.readInt_LE(buffer, offset+32, 4));
			DSJUtils.logln("AVI_BUF_SIZE: " + DSJUtils.readInt_LE(buffer, offset+36, 4));
			DSJUtils.logln("AVI_QUALITY: " + DSJUtils.readInt_LE(buffer, offset+40, 4));
			DSJUtils.logln("AVI_SAMPLE_SIZE: " + DSJUtils.readInt_LE(buffer, offset+44, 4));
		}
		else switch(idx){
		// Several field codes are shared with the 13002 layout but map to other displacements
		// here. For example, 13019 reads offset+40 under 13002 but offset+20 under 13003, so a
		// caller must pass the matching header code.
		case 13023: return DSJUtils.readInt_LE(buffer, offset, 4); //FCC_type
		case 13024:    return DSJUtils.readInt_LE(buffer, offset+4,  4); //FCC_hdlr
		case 13012:  return DSJUtils.readInt_LE(buffer, offset+8,  4); //flags
		case 13014: return DSJUtils.readInt_LE(buffer, offset+16,  4); //initial_frames
		case 13019:       return DSJUtils.readInt_LE(buffer, offset+20,  4); //scale
		case 13020:       return DSJUtils.readInt_LE(buffer, offset+24,  4); //rate
		case 13021:      return DSJUtils.readInt_LE(buffer, offset+28,  4); //start
		case 13022:     return DSJUtils.readInt_LE(buffer, offset+32,  4); //length
		case 13016:    return DSJUtils.readInt_LE(buffer, offset+36,  4); //buffer_size
		case 13025:     return DSJUtils.readInt_LE(buffer, offset+40,  4); //quality
		case 13026:    return DSJUtils.readInt_LE(buffer, offset+44,  4); //sample_size
		}
		break;
		}
	return -1;
	}



	/**
	 * Each case searches from offset for the lowercase code first and tries the uppercase spelling
	 * only when the first search gives a negative result. An unknown header code returns the
	 * initial -1.
	 */
	public final int getNextHeaderStart(int header, byte[] buffer, int offset, int size){
		int idx = -1;
		switch(header){
			case 13000:
			idx = DSJUtils.findFCC(buffer, offset, "LIST", true);
			break;

			case 13002:
			if((idx = DSJUtils.findFCC(buffer, offset, "avih", true)) < 0)
				idx = DSJUtils.findFCC(buffer, offset, "AVIH", true);
			break;

			case 13003:
			if((idx = DSJUtils.findFCC(buffer, offset, "strh", true)) < 0)
				idx = DSJUtils.findFCC(buffer, offset, "STRH", true);
			break;

			case 13004:
			if((idx = DSJUtils.findFCC(buffer, offset, "strf", true)) < 0)
				idx = DSJUtils.findFCC(buffer, offset, "STRF", true);
			break;

			case 13005:
			if((idx = DSJUtils.findFCC(buffer, offset, "strd", true)) < 0)
				idx = DSJUtils.findFCC(buffer, offset, "STRD", true);
			break;

			case 13006:
			if((idx = DSJUtils.findFCC(buffer, offset, "info", true)) < 0)
				idx = DSJUtils.findFCC(buffer, offset, "INFO", true);
			break;

			case 13007:
			if((idx = DSJUtils.findFCC(buffer, offset, "junk", true)) < 0)
				idx = DSJUtils.findFCC(buffer, offset, "JUNK", true);
			break;
		}

		return idx;

	}

	/**
	 * Unlike getNextHeaderStart, this searches the whole buffer with findFCC_BE and has no case
	 * for 13007. For that code start stays -1 and null is returned.
	 */
	public final byte[] getHeader(int header, byte[] buffer){
		byte[] r = null;
		int start = -1;
		switch(header){
			case 13000:
			// Adding 4 skips the four code bytes, so start points at the chunk's size word rather
			// than at the code itself.
			start = DSJUtils.findFCC_BE(buffer, "LIST") + 4;
			break;

			case 13002:
			start = DSJUtils.findFCC_BE(buffer, "avih") + 4;
			if(start < 0) start = DSJUtils.findFCC_BE(buffer, "AVIH")+4;
			break;

			case 13003:
			start = DSJUtils.findFCC_BE(buffer, "strh") + 4;
			if(start < 0) start = DSJUtils.findFCC_BE(buffer, "STRH")+4;
			break;

			case 13004:
			start = DSJUtils.findFCC_BE(buffer, "strf") + 4;
			if(start < 0) start = DSJUtils.findFCC_BE(buffer, "STRF")+4;
			break;

			case 13005:
			start = DSJUtils.findFCC_BE(buffer, "strd") + 4;
			if(start < 0) start = DSJUtils.findFCC_BE(buffer, "STRD")+4;
			break;

			case 13006:
			start = DSJUtils.findFCC_BE(buffer, "info") + 4;
			if(start < 0) start = DSJUtils.findFCC_BE(buffer, "INFO")+4;
			break;
		}

		// At least four bytes must remain at start for the size word to be read.
		if(start < 0 || start > buffer.length - 4) return null;

			// chunk size (little endian) followed by the chunk data
			int chunkSize = DSJUtils.readInt_LE(buffer, start, 4);
			// The declared size must fit in what follows the size word. With a 100-byte buffer and
			// start 10, sizes from 0 to 86 are accepted and anything larger returns null.
			if(chunkSize < 0 || chunkSize > buffer.length - start - 4) return null;
			r = new byte[chunkSize];
			// Copying begins at start+4, after the size word, so the returned array holds only the
			// chunk data.
			System.arraycopy(buffer, start+4, r, 0, r.length);

		return r;
	}
}
