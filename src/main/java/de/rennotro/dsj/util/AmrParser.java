package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class AmrParser extends BitstreamParser {

	AmrParser() {
		super();
		type = 11;
	}

	
	/**
	 * kind 10 returns the one-byte header when its low nibble is 0. kind 11 returns the TOC bytes
	 * that follow that header, one byte per entry.
	 */
	public final byte[] getHeader(int kind, byte[] data) {
		switch (kind) {
			case 10:
				if((data[0] & 0x0F) == 0) 
					return new byte[] { data[0] };
				break;
			case 11:
				// n counts bits; starting at 8 skips the header byte.
				int H=8, i = 0, n = H; //fake position==8 (1 byte header)
				boolean E;
				byte[] b;
				if((data[0] & 0x0F) != 0) return null; //stream doesn't match fmt
				do {
					E = getBits(data, n, 1) != 0; //F bit: another TOC entry follows
					n++;
					int FT = getBits(data, n, 4); //frame type
					n += 4;
					int Q = getBits(data, n, 1); //frame quality
					// Each entry is one byte: F(1), FT(4), Q(1) and two padding bits, 8 bits in
					// total.
					n += 3;
					i++;
				} while(E);
				b = new byte[i];
				// For example, F bits 1,1,0 give three entries, copied from bytes 1..3.
				System.arraycopy(data, 1, b, 0, i); //fake position==1 (1 byte header)
				return b;
		}
		return null;
	}
	
	public final int parseInt(int kind, byte[] data, int position, int length, int field) {
		
		switch(kind) {
			case 10:
				if(field == 10000) return getBits(data, position << 3, 4); //CMR_V
				if(field < 0) DSJUtils.logln("   AMR_CMR_V: " + getBits(data, position << 3, 4));
				return -1;
			case 11:
				return readFrameField(data, position, field);
		}
		return -1;
	}
	
	
	/**
	 * Reads a field of a TOC entry.
	 * 
	 * @param data TOC bytes
	 * @param position index of the TOC entry
	 * @param field 10001 (F), 10002 (FT) or 10003 (Q); negative to log all entries
	 * @return the requested field of the entry at position, -1 otherwise
	 */
	private int readFrameField(byte[] data, int position, int field) {
		// Here the TOC starts at bit 0, with no header byte in front.
		int n = 0, i = 0; 
		boolean E=true;
		// The walk ends after the entry whose F bit is 0. A position past that entry returns -1.
		while(E) {
			E = getBits(data, n, 1) != 0; //F bit: another TOC entry follows
			if(position == i && field == 10001) return E ? 1 : 0;
			if(field < 0) DSJUtils.logln("AMR_F: " + (E ? 1 : 0));
			n++;
			int FT = DSJUtils.getBits(data, n, 4); //frame type
			if(position == i && field == 10002) return FT;
			if(field < 0) DSJUtils.logln("AMR_FT: " + FT);
			n += 4;
			int Q = DSJUtils.getBits(data, n, 1); //frame quality
			if(position == i && field == 10003) return Q;
			if(field < 0) DSJUtils.logln("AMR_Q: " + Q);
			n += 3;
			i++;
		}
		return -1;
	}
}
