/*
 * Reads QuickTime RTP packet headers from raw packet bytes. getHeader with pType 8 works out the
 * header length from flag bits and copies that many bytes; pTypes 9 and 10 start from that copy
 * and use parseInt on it to cut out later parts. parseInt reads pType 8 fields bit by bit through
 * getBits2, returning the one whose property code matches or logging all of them when the code is
 * negative. For pType 9 it hands over to parseQtDescription, which walks a list of length/type
 * entries. Any exception in getHeader is printed and turned into null.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class QtRtpParser extends BitstreamParser {

	QtRtpParser() {
		type = 6;
	}

	
	public final byte[] getHeader(int pType, byte[]in) {
		try {
            byte[]hdr = null;
			switch(pType) {
				case 8: //packet header
                    // Packets whose top four bits give a value above 1 return null.
                    if( (in[0] >> 4) > 1)return null;

					//determine qt_rtp header length:
					int len = 8;
					//TLVs included?
					if((in[0] & 1) != 0) {
						//get data start offset
						len = ((in[6]&0xFF)<<8 | in[7]&0xFF) + 8;
					}
					//KEY included?
					if((in[1] & 0x80) != 0) {
						// With the key flag set, a 10-bit key length is assembled from the low 4
						// bits of in[len], the low 4 bits of in[len+1] and the top 2 bits of
						// in[len+2]; e.g. 0x01 0x02 0xC0 give 64+8+3 = 75.
						len += ((in[len]&0xF) << 6 | (in[len+1]&0xF) << 2 | (in[len+2]&0xFF) >>6);
					}
					// len starts at 8, or at 8 plus the big-endian value of bytes 6-7 when bit 0
					// of byte 0 is set (0x00 0x14 gives 28). Clamping it keeps the copy within the
					// packet when the flags claim more header than exists.
					if(len > in.length) len = in.length;
					hdr = new byte[len];
					System.arraycopy(in, 0, hdr, 0, hdr.length);
					break;
				case 9: //payload header
					int fLen;
					// This case needs a header longer than 8 bytes with bit 0 of byte 0 set. Its
					// result is the bytes from offset 8, counted by the bytes 6-7 field (code
					// 6811), the same value that extended len in case 8.
					if((hdr = getHeader(8, in)) == null) return null;
					if(hdr.length <= 8) return null;
					if((hdr[0] & 1) == 0) return null;
					if((fLen = parseInt(8, hdr, 0, hdr.length, 6811)) <= 0) return null;
					byte[]b = new byte[fLen];
					System.arraycopy(hdr, 8, b, 0, b.length);
					return b;
				case 10: //audio payload header
					if((hdr = getHeader(8, in)) == null) return null;
					if(hdr.length <= 8) return null;
					if((hdr[1] & 0x80) == 0) return null;
					len = 0;
					if((hdr[0] & 1) != 0) {
						len = parseInt(8, hdr, 0, hdr.length, 6811);
					}
					int pLen;
					if((pLen = parseInt(8, hdr, 0, hdr.length, 6812)) <= 0) return null;
					b = new byte[pLen];
					System.arraycopy(in, len+8, b, 0, b.length);
					return b;
			}
			return hdr;
			
		} catch(Exception e) {e.printStackTrace(); System.err.println("dsj: QTParser - error reading header: "+e.toString()); return null;}

	}

	public final int parseInt(int pType, byte[] in, int start, int end, int property) {
		switch(pType) {
			case 8: //packet header
				// p is a bit offset. The first 32 bits hold a 4-bit version, a 2-bit field, three
				// 1-bit flags, 7 reserved bits, D and a 15-bit payload id. Then come four 1-bit
				// flags, 12 skipped bits and a 16-bit length in bits 48-63.
				int p = start*8;
				int ver = getBits2(in, p, 4);
				if(property == 6800) return ver;
				p += 4;
				int pck = getBits2(in, p, 2);
				if(property == 6801) return pck;
				p += 2;
				int S = getBits2(in, p, 1);
				if(property == 6802) return S;
				p++;
				int Q = getBits2(in, p, 1);
				if(property == 6803) return Q;
				p++;
				int L = getBits2(in, p, 1);
				if(property == 6804) return L;
				p++;
				p += 7; //skip reserved
				int D = getBits2(in, p, 1);
				if(property == 6805) return D;
				p++;
				int pid = getBits2(in, p, 15);
				if(property == 6806) return pid;
				p += 15;

				if(property < 0) {
					DSJUtils.logln("QT_RTP header:");
					DSJUtils.logln("   qt_rtp_VER: "+ver);
					DSJUtils.logln("   qt_rtp_PCK: "+pck);
					DSJUtils.logln("   qt_rtp_S: "+S);
					DSJUtils.logln("   qt_rtp_Q: "+Q);
					DSJUtils.logln("   qt_rtp_L: "+L);
					DSJUtils.logln("   qt_rtp_D: "+D);
					DSJUtils.logln("   qt_rtp_PAYLOAD_ID: "+pid);
				}

				// With only 4 bytes or fewer, codes for fields past the first word return -1
				// before any bits beyond it are read.
				if(end <= 4) {
					if(property > 6806) return -1;
				}

				int K = getBits2(in, p, 1);
				if(property == 6807) return K;
				p++;
				int F = getBits2(in, p, 1);
				if(property == 6808) return F;
				p++;
				int A = getBits2(in, p, 1);
				if(property == 6809) return A;
				p++;
				int Z = getBits2(in, p, 1);
				if(property == 6810) return Z;
				p++;
				p += 12;
				int plen = getBits2(in, p, 16);
				if(property == 6811) return plen;
				p += 16;

				if(property < 0) {
					DSJUtils.logln("   qt_rtp_K: "+K);
					DSJUtils.logln("   qt_rtp_F: "+F);
					DSJUtils.logln("   qt_rtp_A: "+A);
					DSJUtils.logln("   qt_rtp_Z: "+Z);
					DSJUtils.logln("   qt_rtp_PAYLOAD_DL: "+plen);
				}

				// After the length field p/8 is 8, so a shorter end cuts off every code after
				// 6811.
				if(end <= p/8) {
					if(property > 6811) return -1;
				}

				p += plen;
				p += 3;
				int sip = getBits2(in, p, 16);
				if(property == 6813) return sip;
				// Any other positive code returns -1 here, so only code 0 reaches the log line
				// below.
				if(property > 0) return -1;

				DSJUtils.logln("   qt_rtp_SSINFO_LENGTH: "+sip);
				return -1;
			case 9: //payload description
				return parseQtDescription(in, start, end, property);
		}		
		return -1;
	}

	/**
	 * Reads two 32-bit fields at bit position p, then walks entries made of a 16-bit length, a
	 * 16-bit type and len data bytes until p/8 reaches end. It returns the first field whose code
	 * matches, or -1.
	 */
	private int parseQtDescription(byte[] in, int start, int end, int property) {
        int p = start;
        int fcc = getBits2(in, p, 32);
        if(property == 6900) return fcc;
        p += 32;
        int tsc = getBits2(in, p, 32);
        if(property == 6901) return tsc;

        if(property < 0) {
            DSJUtils.logln("QT_RTP payload description:");
            DSJUtils.dump("", in, start, 4);
            DSJUtils.logln("   qt_rtp_PL_FCC: "+fcc+" - "+DSJUtils.toFCC_BigEndian(fcc));
            DSJUtils.logln("   qt_rtp_PL_TSC: "+tsc);
        }

        // Descriptions shorter than 12 bytes stop after the first two fields.
        if(end-start < 12) return -1;
        p += 32;

			//walk the TLV entries
			while(p/8 < end) {
                int len = getBits2(in, p, 16);
                p+=16;
				int tlvfcc = getBits2(in, p, 16);
                p+=16;
                if(property < 0) DSJUtils.logln("QT_TLV: length: "+len+", type: "+tlvfcc+" - "+DSJUtils.toFCC_BigEndian(tlvfcc));
				if(tlvfcc == 0x7364) {
                    // Within this entry, fields sit at fixed bit offsets from the start of its
                    // data: 32, 192, 208 and 256.
                    int trackFcc = getBits2(in, p+32, 32);
					// Code 6910 returns the value byte-swapped through endianFlip32, while the log
					// line prints it unswapped.
					if(property == 6910) return DSJUtils.endianFlip32(trackFcc);
					if(property < 0) DSJUtils.logln("  Track format: "+trackFcc+" - "+DSJUtils.toFCC_BigEndian(trackFcc));                    
                    //1936684398 is the 'soun' payload FCC
                    int cd = getBits2(in, p+192, 16);
                    if(property == 6930) return cd;
                    // Only the logging depends on the payload FCC; codes 6930-6932 return these
                    // values for any FCC.
                    if(property < 0 && fcc == 1936684398) DSJUtils.logln("   SD channels: "+cd);
                    cd = getBits2(in, p+208, 16);
                    if(property == 6931) return cd;
                    if(property < 0 && fcc == 1936684398) DSJUtils.logln("   SD sample size: "+cd);
                    cd = getBits2(in, p+256, 16);
                    if(property == 6932) return cd;
                    if(property < 0 && fcc == 1936684398) DSJUtils.logln("   SD sample rate: "+cd);
				}
				else if(tlvfcc == 0x7469) {
					// The entry's whole data is read as one value len*8 bits wide.
					if(property == 6920) return getBits2(in, p, len*8);
					if(property < 0) DSJUtils.logln("  Track ID: "+getBits2(in, p, len*8));
				}
				else if(tlvfcc == 0x7477) {
					if(property == 6921) return getBits2(in, p, 16);
					if(property < 0) DSJUtils.logln("  Track width: "+getBits2(in, p, 16));
				}
				else if(tlvfcc == 0x7468) {
					if(property == 6922) return getBits2(in, p, 16);
					if(property < 0) DSJUtils.logln("  Track height: "+getBits2(in, p, 16));
				}
				if(property < 0) {
					DSJUtils.dump("", in, p/8, p/8+len);
					DSJUtils.logln("");
				}
				// Each pass also moves past the 32 bits of length and type, so a zero len still
				// makes progress; len counts only the data bytes.
				p += len*8;
			}			
		return -1;
	}
}
