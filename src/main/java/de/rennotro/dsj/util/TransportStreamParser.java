/*
 * Reads MPEG transport stream and program stream data out of byte buffers: it works out the packet
 * size, finds packets by PID or PES packets by stream id, pulls single fields out of PAT, PMT,
 * program stream map, sequence and PES headers, and logs decoded headers through DSJUtils. Callers
 * pick an operation with an index and a flag number: getHeader returns raw bytes, parseInt returns
 * one value, and getIntValues and fillValues return arrays. packetSize and pmtPid are shared
 * state. setParserParameter or detectPacketSize set packetSize, and the first getHeader call for
 * type 52 finds pmtPid and caches it in a static field, so all instances share it; later PMT calls
 * use it to locate or filter packets.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Arrays;
import java.util.zip.CRC32;

final class TransportStreamParser extends BitstreamParser {
	/**
	 * -1 means the PMT PID is not known yet. getHeader with type 52 then scans for the PAT and
	 * stores the result here, and later type-52 calls use it. Because the field is static, a value
	 * set through one parser is seen by all of them.
	 */
	private static int pmtPid = -1;
	/**
	 * Distance in bytes between sync bytes. It is used to step from one packet to the next and in
	 * the i % packetSize alignment tests. setParserParameter flag 40 or a successful
	 * detectPacketSize call replaces it.
	 */
	private int packetSize = 188;

	/**
	 * Parallel to streamTypeCodes: parsePmt finds a code's index there and prints the name at the
	 * same index, so both arrays must keep the same length and order. The trailing comment on each
	 * name gives its code.
	 */
	private String[] streamTypeNames = new String[] {
		"custom"                    /*    0 */,
		"MPEG-1 video"              /*    1 */,
		"MPEG-2 video"              /*    2 */,
		"MPEG-2 MOTO"               /*  128 */,
		"MPEG-1 audio"              /*    3 */,
		"MPEG-2 audio"              /*    4 */,
		"PRIVATE_SECTIONS"          /*    5 */,
		"PES_PRIVATE"               /*    6 */,
		"ISO/IEC 13818-7 Audio"     /*   15 */,
		"MP4V"                      /*   16 */,
		"MP4A"                      /*   17 */,
		"H264"                      /*   27 */,
		" ? "                       /*  104 */,
		"private"                   /*  160 */,
		"a52"                       /*  129 */,
		"spu"                       /*  130 */,
		"lpcm"                      /*  131 */,
		"sdds"                      /*  132 */,
		"dts"                       /*  133 */,
		"A52 vls"                   /*  145 */,
		"DVD_SPU"                   /*  146 */,
		"SDDS"                      /*  148 */,
		"MP4 generic"               /*   18 */,
		"priv. ES"                  /*  234 */
	};

	/**
	 * Not sorted. parsePmt searches it linearly, and the first match wins.
	 */
	private int[] streamTypeCodes = new int[] {
		0,
		1,
		2,
		0x80,
		3,
		4,
		5,
		6,
		15,
		16,
		17,
		0x1b,
		0x68,
		0xa0,
		0x81,
		0x82,
		0x83,
		0x84,
		0x85,
		0x91,
		0x92,
		0x94,
		0x12,
		0xea
	};

	/**
	 * Indexed directly by the 4-bit frame rate code of a sequence header (parseSequenceHeader flag
	 * 1004). Codes with no entry give -1.
	 */
	private int[] frameRates = new int[] {
		0, 2398, 2400, 2500, 2997, 3000, 5000, 5994, 6000, -1, -1, -1, -1, -1, -1, -1
	};

	/**
	 * Indexed by the 4-bit aspect ratio code (parseSequenceHeader flag 1002). Codes 5 to 15 give
	 * -1.
	 */
	private int[] aspectRatios = new int[] {
		0, 11, 43, 169, 2211, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};
	
	/**
	 * detectPacketSize tries these sizes in this order and keeps the first one that passes.
	 */
	private int[] candidatePacketSizes = new int[] {188, 192, 208};
    
    
	/**
	 * One flag per register stage. Where the flag is 1, computeCrc feeds that stage with the
	 * previous stage XOR the feedback bit. Only entries 1 to 31 are read.
	 */
	private int[] taps;
    /**
     * Thirty-two stages of the CRC shift register, one 0 or 1 per int. Each computeCrc call
     * refills it and shifts it in place, which is why that method is synchronized.
     */
    private int[] lfsrState;    
	
	/**
	 * Sets the inherited type field to 2 and builds the tap table and the register that computeCrc
	 * uses.
	 */
	TransportStreamParser() {
		new CRC32();
		type = 2;
        taps = new int[] {1,1,1,0,1,1,0,1,1,0,1,1,1,0,0,0,1,0,0,0,0,0,1,1,0,0,1,0,0,0,0,0,1};
        lfsrState = new int[32];
	}


	/**
	 * Flag 40 sets the packet size and flag 52 sets the cached PMT PID, which changes it for every
	 * instance. Any other flag is ignored.
	 */
	public final void setParserParameter(int flag, int val) {
		switch(flag) {
			case 40: packetSize = val; break;
			case 52: pmtPid = val; break;
		}
	}


	/**
	 * Dispatches on streamType. Small codes and the default search for a PES start code with a
	 * matching id byte. 51 to 54 return whole TS packets by PID. 60 to 62 return program stream
	 * units up to the next start code.
	 */
	public final byte[] getHeader(int streamType, byte[] ba, int off, int len) {
		switch(streamType) {
			// Type 1 searches for stream id byte 0. Types 2 to 32 map to the fixed id bytes 0xB3,
			// 0xB5, 0xB7, 0xB8 and 0xBA.
			case 1: 		return findPesPacket(ba, 0);
			case 2: 		return findPesPacket(ba, 0xB3);
			case 4: 		return findPesPacket(ba, 0xB5);
			case 8: 		return findPesPacket(ba, 0xB7);
			case 16: 		return findPesPacket(ba, 0xB8);
			case 32: 		return findPesPacket(ba, 0xBA);
			// Returns the first confirmed TS packet on PID 0, which carries the PAT.
			case 51:		return findPacket(ba, streamType, 0);
			case 52:
				// Two-step protocol. With no cached PID, this call scans for the PAT, caches the
				// PMT PID from its first entry and returns null, so the caller must call again to
				// receive the PMT packet. If no PAT packet is found, pmtPid stays -1 and the next
				// call scans again.
				if(pmtPid < 0) {
					int found = -1;
					int ins;
					int pid;
					for(int i = 0; i < ba.length - 10; i++) {
						// Only sync bytes at multiples of packetSize are accepted, so the buffer
						// has to start on a packet boundary.
						if((ba[i] & 0xff) == 0x47 && i%packetSize == 0) {
							
							pid = ((ba[i + 1] & 0x1f) << 8) | (ba[i + 2] & 0xff);
							if (pid != 0) continue;
							// Skips the 4-byte TS header. ins then points at the pointer_field.
							ins = i + 4;
							
							// adaptation_field_control values 2 and 3 mean an adaptation field
							// follows the header. Its first byte is its own length, so 1 + length
							// is skipped. With ba[i + 4] = 7, ins moves from i + 4 to i + 12.
							if (((ba[i + 3] & 0x30) >> 4) > 1) { 	//-- we have an adaptation field
								ins += (1 + (ba[i + 4] & 0xff));
							}
							
							// readPmtPid reads the first program's PID at ins + 11 and ins + 12.
							// This lines up only when pointer_field is 0: table_id is then at ins
							// + 1, the 8-byte section header ends at ins + 8, and program_number
							// occupies ins + 9 and ins + 10.
							found = readPmtPid(ba, ins);
							break;
						}
					}
					pmtPid = found;
					return null;
				} else
					return findPacket(ba, streamType, pmtPid);
			// findPacket only handles types 51 and 52, so types 53 and 54 return null.
			case 53:		return findPacket(ba, streamType, 1);
			case 54:		return findPacket(ba, streamType, 0x11);
				
			// Measures each start-code unit up to the next start code. It returns a copy of the
			// first unit whose id byte is 0xBA (type 60), 0xBB (61) or 0xBC (62), or null if there
			// is none.
			case 60:
			case 61:
			case 62:
				for(int i = 0; i < ba.length - 10; i++) {
					if(hasStartCode(ba, i)) {
						int id = ba[i+3] & 0xff;
						
						int skip;
						// The inner scan stops at the next start code or at ba.length - 10,
						// whichever comes first. That position becomes the end of the copied unit.
						for(skip = i + 4; skip < ba.length - 10 && !hasStartCode(ba, skip); skip++);
						
						switch(streamType) {
							case 60: if(id == 0xba) {
									byte[] r = new byte[skip - i];
									System.arraycopy(ba, i, r, 0, r.length);
									return r;
								} break;
							
							case 61: if(id == 0xbb) {
									byte[] r = new byte[skip - i];
									System.arraycopy(ba, i, r, 0, r.length);
									return r;
								} break;
							
							case 62: if(id == 0xbc) {
									byte[] r = new byte[skip - i];
									System.arraycopy(ba, i, r, 0, r.length);
									return r;
								} break;
						}
					}
				}
				return null;
			
			default: return findPesPacket(ba, streamType);
		}
	}
	
	/**
	 * Only stream types 51 and 52 are searched, and any other type returns null. It returns the
	 * first packet on the requested PID, with trailing 0xff bytes cut off.
	 */
	private byte[] findPacket(byte[] ba, int streamType, int pid) {
		switch(streamType) {
		case 51:
		case 52:
			for(int i = 0; i < ba.length - 10; i++) {
				if((ba[i] & 0xff) == 0x47) {
					try {
						// A 0x47 byte counts as a packet start only if the bytes one and two
						// packet sizes further on are also 0x47, or lie past the buffer end. This
						// rejects 0x47 values inside payloads.
						if((i + packetSize < ba.length && (ba[i + packetSize] & 0xff) != 0x47) ||
						   (i + 2 * packetSize < ba.length && (ba[i + 2 * packetSize] & 0xff) != 0x47))
							continue;
					} catch(Exception e) { break; }
					
					// 13-bit PID taken from the low 5 bits of byte 1 and all of byte 2. For
					// example, 0x41 0x00 gives (0x01 << 8) | 0x00 = 256.
					int tmpPid = ((ba[i + 1] & 0x1f) << 8) | (ba[i + 2] & 0xff);
					if(tmpPid == pid) {
						int tmpLen = packetSize > i + ba.length ? ba.length - i : packetSize;
						// e starts at the packet's last byte, clamped to the buffer end, and moves
						// back over 0xff stuffing.
						int e = i + packetSize - 1 < ba.length ? i + packetSize - 1 : ba.length - 1;
						//-- strip trailing stuffing bytes
						for(; e > i; e--, tmpLen--) {
							if((ba[e] & 0xff) != 0xff) break;
						}
						// Each trailing 0xff shortens the copy by one byte. A 188-byte packet
						// whose last 100 bytes are 0xff comes back as 88 bytes.
						byte[] packet = new byte[tmpLen];
						try {
							System.arraycopy(ba, i, packet, 0, packet.length);
							return packet;
						} catch(Exception e2) { return null; }
					}
				}
			}
			break;
		}
		
		return null;
	}
	
	/**
	 * Finds the first 00 00 01 start code whose next byte equals id. id 192 also accepts any byte
	 * from 0xC0 to 0xDF, and id 224 any from 0xE0 to 0xEF. The match is returned as an 11-byte
	 * copy starting at the start code.
	 */
	private byte[] findPesPacket(byte[] ba, int id) {
		for(int i = 0; i < ba.length - 4; i++) {
			if(hasStartCode(ba, i) &&
			   ((ba[i+3] & 0xff) == id ||
				   (id == 192 && (ba[i+3] & 0xff) >= 0xc0 && (ba[i+3] & 0xff) < 0xe0) ||
				   (id == 224 && (ba[i+3] & 0xff) >= 0xe0 && (ba[i+3] & 0xff) < 0xf0))) {
				
				int len = 11;
				// Only for id 2 in a buffer of at least 32 bytes: each of the two low flag bits in
				// byte 10 adds 8 bytes. A later start code then replaces the length with the
				// distance to it.
				if(id == 2 && ba.length >= 32) {
					if(((ba[i + 10] >> 1) & 1) != 0) len += 8;
					if((ba[i + 10] & 1) != 0) len += 8;
					for(int e = i + 4; e < ba.length; e++) {
						if(hasStartCode(ba, e)) {
							len = e - i;
							break;
						}
					}
				}
				
				byte[] r = new byte[len];
				System.arraycopy(ba, i, r, 0, r.length);
				return r;
			}
		}
		return null;
	}


	/**
	 * Dispatches on index to one field extractor. The flag chooses which field is returned, and -1
	 * is the common result for no value or a logging-only call.
	 */
	public final int parseInt(int index, byte[] ba, int off, int len, int flag) {
		switch(index) {
			case 2:		return parseSequenceHeader(ba, off, len, flag);
			case 16:	return parseGop(ba, flag);
			case 50:
				// Index 50 expects a TS packet at off. Flag 500 is the exception: it runs packet
				// size detection on whatever the buffer holds.
				if((ba[off] & 0xff) == 0x47 || flag == 500) {
					switch(flag) {
						case 500: return detectPacketSize(ba, len);
						// Flag 508 returns the 13-bit PID of the packet at off.
						case 508: return ((ba[off + 1] & 0x1f) << 8) | (ba[off + 2] & 0xff);
						case 510:
							//-- PCR, only if an adaptation field with PCR flag is present
							if(((ba[off + 3] & 0x30) >> 4) > 1 && ((ba[off + 5] >> 4) & 1) != 0) {
								// The PCR base is 33 bits spread over bytes 6 to 10. The 90 kHz
								// base divided by 90 gives milliseconds: a base of 900000 returns
								// 10000. If the packet carries no PCR, the method returns -1.
								long pcrBase = (long)(ba[off + 6] & 0xff) << 25 | (ba[off + 7] & 0xff) << 17 |
											(ba[off + 8] & 0xff) << 9 | (ba[off + 9] & 0xff) << 1 |
											(ba[off + 10] & 0x80) >> 7;
								return (int)(pcrBase / 90L);
							}
							break;
					}
				}
				return -1;
			// Finds the PAT section through its pointer_field and works out where its CRC sits.
			// Flag 504 returns the stored CRC and flag 505 computes it, so a caller can compare
			// the two results.
			case 51: {
				readPatEntries(ba, off, len, flag);
				// If parserMode is not 0 and the buffer does not start with a sync byte, pos stays
				// at -1 and the bounds test below returns -1.
				int pos = parserMode == 0 ? off : -1;
				if((ba[off] & 0xff) == 0x47) {
					pos += 4;
					if((ba[off + 3] & 0x30) >> 4 > 1)		//-- we have an adaption field
						pos += 1 + (ba[off + 4] & 0xff);
				}
				if(pos < 0 || pos >= ba.length) return -1;
				int pointer = ba[pos] & 0xff;
				pos++;
				// pointer_field counts the bytes to skip before the section. With off 0, no
				// adaptation field and pointer 0, pos is 5 after the increment and the section
				// starts at byte 5.
				int sectionStart = pos + pointer;
				if(sectionStart + 2 >= ba.length) return -1;
				int sectionLength = (ba[sectionStart + 1] & 0xf) << 8 | (ba[sectionStart + 2] & 0xff);
				// Skips the 8 header bytes plus one 4-byte entry per program. For section_length
				// 13 there is (13 - 5) / 4 - 1 = 1 entry, so the CRC sits at sectionStart + 12.
				int crcPos = sectionStart + 8 + (((sectionLength - 5) / 4 - 1) << 2);
				// A section_length below 9 puts crcPos before the section start, and the method
				// returns -1.
				if(crcPos < sectionStart) return -1;
				if(flag == 504) {
					if(crcPos + 4 > ba.length) return -1;
					// Returns the four stored CRC bytes as read by DSJUtils.readInt.
					return DSJUtils.readInt(ba, crcPos);
				}
				if(flag == 505) {
					if(crcPos > ba.length) return -1;
					// The CRC covers everything from table_id up to the stored CRC. Cast to int,
					// the result can be compared bit for bit with the flag 504 value.
					return (int)computeCrc(ba, sectionStart, crcPos - sectionStart);
				}
				return -1;
			}
			// In parserMode 0: flag -1 logs the PMT, 508 returns the PID, and 509 returns 14 bits
			// from bytes off + 7 and off + 8. In other modes only a negative flag does anything:
			// it logs the PMT read from the start of the buffer.
			case 52:
				if(parserMode == 0) {
					switch(flag) {
						case -1:
							parsePmt(ba, off, len);
							break;
						case 508: return ((ba[off + 1] & 0x1f) << 8) | (ba[off + 2] & 0xff);
						case 509: return ((ba[off + 7] & 0x3f) << 8) | (ba[off + 8] & 0xff);
					}
					// Reads bytes 3 and 4 of the buffer itself rather than relative to off, so
					// this path expects the packet at index 0. It logs the adaptation field and
					// then logs the PMT that follows it.
					if(((ba[3] & 0x30) >> 4) > 1) {		//-- we have an adaption field
						logAdaptationField(ba, pmtPid);
						parsePmt(ba, 2 + (ba[4] & 0xff) + 4, packetSize);
					}
				} else if(flag < 0) {
					parsePmt(ba, 0, len);
				}
				return -1;
			case 55:	return parsePesPacket(ba, off, len, flag);
			case 62:	return parseProgramStreamMap(ba, flag);
			// For indexes 192 and 224 with flag 0, returns the stream id byte that follows a start
			// code at off.
			case 192:
			case 224:
				if(flag == 0) return ba[off + 3] & 0xff;
				return -1;
		}
		return -1;
	}


    /**
     * Finds the first 0x47 byte, then steps from it by each candidate size in turn. A candidate is
     * accepted when every checked position holds 0x47. Checking stops early once syncCount passes
     * 4, and that count is not reset between candidates. If the buffer has no 0x47 byte, the
     * search runs off the end, the exception is caught and -1 is returned.
     */
    private int detectPacketSize(byte[] ba, int len) {
        try {
            int off = 0;
            while((ba[off++] & 0xff) != 0x47);
            off--;

            boolean success = false;
            int syncCount = 0;
            for(int p = 0; p < candidatePacketSizes.length; p++) {
                success = false;
                for(int i = off; i < len - candidatePacketSizes[p];) {
                        // The step comes before the test, so the first sync byte is not checked
                        // again. From off 0 with size 188, bytes 188, 376 and so on are tested.
                        i += candidatePacketSizes[p];
                    if((ba[i] & 0xff) == 0x47) {
                        success = true;
                        if(syncCount++ > 4) {
                            break;
                        }
                    } else if(i > 0) {
                        success = false;
                        break;
                    }
                }
                if(success) {
                    // The accepted size is also stored, so later packet lookups step by it.
                    packetSize = candidatePacketSizes[p];
                    return  packetSize;
                }
            } 
        } catch(Exception e) { e.printStackTrace(); return -1; }
        return -1;
    }


	/**
	 * Reads an MPEG video sequence header that starts with its start code at off: a 12-bit width,
	 * a 12-bit height, then 4-bit aspect and frame rate codes. Bytes 0x2D 0x01 0xE0 at off + 4 to
	 * off + 6 give width 0x2D0 = 720 and height 0x1E0 = 480. Each flag returns as soon as its
	 * field has been read.
	 */
	private int parseSequenceHeader(byte[] ba, int off, int len, int flag) {
		int w = (ba[off + 4] & 0xff) << 4 | (ba[off + 5] & 0xf0) >> 4;
		if(flag == 1000)
			return w;
		
		int h = (ba[off + 5] & 0xf) << 8 | ba[off + 6] & 0xff;
		if(flag == 1001)
			return h;
		
		int ar = (ba[off + 7] & 0xff) >> 4;
		if(flag == 1003)
			return ar;
		if(flag == 1002)
			return aspectRatios[ar];
		
		int rIdx = (ba[off + 7] & 0xf);
		if(flag == 1005)
			return rIdx;
		if(flag == 1004)
			return frameRates[rIdx];
		
		// len is used as an absolute end index here, so at most 16 bytes are dumped and none at or
		// past len.
		if(flag == -1) {
			DSJUtils.logln(-1, "seq.Header at: " + off);
			for(int i = off; i < Math.min(off + 16, len); i++) {
				DSJUtils.log(DSJUtils.hex(ba[i]) + "  ");
			}
			DSJUtils.logln("");
			DSJUtils.logln(-1, "   width: " + w);
			DSJUtils.logln(-1, "   height: " + h);
			DSJUtils.logln(-1, "   aspect idx: " + ar);
			DSJUtils.logln(-1, "   frameRate idx: " + rIdx);
		}
		
		return -1;
	}
	
	/**
	 * Logs the time code from fixed positions 4 to 7 whatever the flag, so the GOP start code must
	 * be at index 0. Only the GOP label depends on the flag, and the method always returns -1.
	 */
	private int parseGop(byte[] ba, int flag) {
		if(flag < 0) DSJUtils.logln("GOP ");
			int h,m,s,f;
			h = (ba[4] >> 2) & 5;
			m = (ba[4] & 3) << 4 | ba[5] >> 4;
			s = ((ba[5] & 0xff) & 7) << 3 | (ba[6] & 0xff) >> 5;
			f = ((ba[6] & 0xff) & 0x1f) << 1 | (ba[7] & 0xff) >> 7;
			DSJUtils.logln(h + ":" + m + ":" + s + ":" + f);
		return -1;
	}
	
	/**
	 * Expects the packet at index 0. It logs the header bytes and the adaptation field flags, and
	 * when the PCR flag is set it also logs the 33-bit base, the 9-bit extension and a formatted
	 * time.
	 */
	private void logAdaptationField(byte[] ba, int pid) {
		DSJUtils.logln("    Adaption field on PID: " + pid);
		for(int i = 0; i < 4; i++) {
			DSJUtils.log(DSJUtils.hex(ba[i]) + "  ");
		}
		DSJUtils.logln("    adapt.field length: " + (ba[4] & 0xff));
		DSJUtils.logln("    random access: " + (ba[5] >> 6 & 1));
		DSJUtils.logln("    private data: " + (ba[5] >> 1 & 1));
		DSJUtils.logln("    PCR present: " + (ba[5] >> 4 & 1));
		if((ba[5] >> 4 & 1) != 0) {
			DSJUtils.log("      PCR on PID " + pid + ": ");
			for(int i = 6; i < 12; i++) {
				DSJUtils.log(DSJUtils.hex(ba[i]) + "  ");
			}
			DSJUtils.logln("");
			long pcrBase = (long)(ba[6] & 0xff) << 25 | (ba[7] & 0xff) << 17 | (ba[8] & 0xff) << 9 |
						(ba[9] & 0xff) << 1 | (ba[10] & 0x80) >> 7;
			int pcrExt = (ba[10] & 1) << 8 | ba[11] & 0xff;
			// The base times 10000 / 90 gives the value passed to formatTimestamp. A base of 90
			// gives 10000.
			long refTime = pcrBase * 10000L / 90L;
			DSJUtils.logln("       PCR_base: " + pcrBase + "  PCR_ext: " + pcrExt + " - " + formatTimestamp(refTime));
		}
	}
	
	/**
	 * Walks a PES header. Flag 650 returns the stream id, flag 651 returns PES_packet_length, and
	 * a negative flag logs the header and its PTS. Every other path returns -1.
	 */
	private int parsePesPacket(byte[] ba, int off, int len, int ptsFlag) {
		if(parserMode == 0) {
			if(((ba[off + 3] & 0x30) >> 4) > 1)	{	//-- we have an adaption field
			    off += (1 + (ba[off + 4] & 0xff));
			}
		
			// In parserMode 0, off moves past the 4-byte TS header and any adaptation field to the
			// PES start code.
			off += 4;
		} else {
			// In other modes off is moved back one byte before the same relative offsets are read.
			off--;
		}
		
		if(ptsFlag < 0)
			DSJUtils.log("PES header\n");
		
		int streamId = ba[off + 3] & 0xff;
		if(ptsFlag == 650) return streamId;
        if(ptsFlag < 0)
			DSJUtils.logln("    Stream ID: " + DSJUtils.decHex(streamId));
		
		int pesPacketLength = (((ba[off + 4] & 0xff) << 8) | (ba[off + 5] & 0xff));
		if(ptsFlag == 651) return pesPacketLength;
		
        if(ptsFlag < 0)
			DSJUtils.logln("    Packet length: " + pesPacketLength);
		
		// These stream ids have no optional PES header, so only a short label is logged for them.
		if(streamId == 0xbc ||	//-- program_stream_map
			streamId == 0xbe ||	//-- padding
			streamId == 0xbf ||	//-- private_stream_2
			streamId == 0xf0 ||	//-- ECM
			streamId == 0xf1 ||	//-- EMM
			streamId == 0xff ||  //-- program_stream_directory
			streamId == 0xf2 ||  //-- DSMCC
			streamId == 0xf8) {	//-- H.222.1 type E
			
			if(streamId == 0xde)
				{ if(ptsFlag < 0) DSJUtils.logln("padding"); }
			
			else { if(ptsFlag < 0) DSJUtils.logln("data"); }
			
		} else {
			if(ptsFlag < 0) {
				DSJUtils.logln("    PTS, DTS: " + ((ba[off + 7] & 0xff) >> 6));
				DSJUtils.logln("    ESCR flag: " + ((ba[off + 7] & 0x20) >> 5));
				DSJUtils.logln("    ES rate flag: " + ((ba[off + 7] & 0x10) >> 4));
				DSJUtils.logln("    PES CRC flag: " + ((ba[off + 7] & 2) >> 1));
				DSJUtils.logln("    PES Ext flag: " + (ba[off + 7] & 1));
				
				int hl = (ba[off + 8] & 0xff);
				DSJUtils.logln("    Header length: " + hl);
			
				int pp = off + 9;
				
				// PTS_DTS_flags is the top two bits of byte 7. Testing bit value 2 catches both 2
				// (PTS only) and 3 (PTS and DTS).
				if(((ba[off + 7] & 0xff) >> 6 & 2) != 0) {		//-- PTS in header
					long pts = ((ba[off + 9] & 0xe0) >> 1) << 29 | (ba[off + 10] & 0xff) << 22 |
								((ba[off + 11] & 0xfe) >> 1) << 14 | (ba[off + 12] & 0xff) << 7 |
								((ba[off + 13] & 0xfe) >> 1);
					// pts * 1000 / 9 is the value handed to formatTimestamp. A PTS of 9 gives
					// 1000.
					long refTime = pts * 1000L / 9L;
					DSJUtils.logln("      PTS: " + pts + ", refTime: " + refTime + " - " + formatTimestamp(refTime));
				}
				
				// For private_stream_1, the data starts after the 9 fixed header bytes plus
				// PES_header_data_length. len is passed on as the end offset.
				if(streamId == 0xbd) {
					parseDvbPrivateData(ba, pp + hl, len, ptsFlag);
				}
			}
		}
		
		return -1;
	}


	/**
	 * Returns arrays: PAT entries for index 51, PMT elementary PIDs or stream types for index 52,
	 * and program stream map ids or types for index 62.
	 */
	public final int[] getIntValues(int index, byte[] ba, int off, int len, int flag) {
		switch(index) {
			case 51: return readPatEntries(ba, off, len, flag);
			
			case 52: {
				int[] ids = null;
				// In parserMode 0 the TS header is skipped. With an adaptation field, 2 + its
				// length is also skipped.
				int pos = parserMode == 0 ? off + 4 : off;
				if(parserMode == 0) {
					if((ba[off + 3] & 0x30) >> 4 > 1) {		//-- we have an adaption field
						pos += 2 + (ba[off + 4] & 0xff);
					}
					// Skips a zero pointer_field and any 0xff stuffing so that pos lands on
					// table_id.
					for(; ba[pos] == 0 || ba[pos] == (byte)0xff; pos++);
				}
				
				// Once a PMT PID is cached, a packet on any other PID returns null.
				if(pmtPid > 0 &&
				   (((ba[off + 1] & 0x1f) << 8) | (ba[off + 2] & 0xff)) != pmtPid) {
					return null;
				}
				
				// 12-bit program_info_length from table bytes 10 and 11. The elementary stream
				// loop starts right after that descriptor block, at pos + 12 + pInfoLen.
				int pInfoLen = (ba[pos + 10] & 0xf) << 8 | (ba[pos + 11] & 0xff);
				switch(flag) {	
					case -1:
						parsePmt(ba, 0, len);
						break;
					case 502:
					case 503:
					case 520:
					case 521:
						int count = 0;
						// Each ES entry is 5 bytes plus its ES_info_length. Counting stops at PID
						// 0x1fff, at stream type 0xff, at the CRC, or 5 bytes before the buffer end. Flags 502
						// and 520 return PIDs, 503 and 521 stream types; other flags return null.
						int esEnd = pos + 3 + ((ba[pos + 1] & 0xf) << 8 | (ba[pos + 2] & 0xff)) - 4;
						// esEnd is the section end (pos + 3 + section_length) minus the 4 CRC
						// bytes. With pos 5 and section_length 23, the loop stops before byte 27.
						for(int i = pos + 12 + pInfoLen; i < ba.length - 5 && i < esEnd; i++) {
							int id = ba[i] & 0xff, ePid = (ba[i + 1] & 0x1f) << 8 | (ba[i + 2] & 0xff);
							// Together with the loop's i++, each entry advances i by 5 +
							// ES_info_length, landing on the next entry's stream_type byte.
							i += ((ba[i + 3] & 0xf) << 8 | (ba[i + 4] & 0xff)) + 4;
							if(ePid == 0x1fff || id == 0xff) break;
							count++;
						}
						ids = new int[count];
						// The second pass walks the same entries and relies on the count from the
						// first pass, so it has no bounds test of its own.
						for(int i = pos + 12 + pInfoLen, c = 0; c < ids.length; c++) {
							if(flag == 521 || flag == 503)
								ids[c] = ba[i] & 0xff;
							if(flag == 520 || flag == 502)
								ids[c] = (ba[i + 1] & 0x1f) << 8 | (ba[i + 2] & 0xff);
							i += ((ba[i + 3] & 0xf) << 8 | (ba[i + 4] & 0xff)) + 4;
							i++;
						}
						break;
				}
				return ids;
			}
			
			// Uses flags 624 and 625 of parseProgramStreamMap to find the elementary stream map.
			// Each entry is stream_type, stream_id and a 16-bit info length: flag 627 collects the
			// stream types and flag 626 the stream ids. Any other flag returns null.
			case 62: {
				int[] ids = null;
				 
				int esMapStart = parseProgramStreamMap(ba, 624);
				int esMapLen = parseProgramStreamMap(ba, 625);
				switch(flag) {	
					case 626:
					case 627:
						int count = 0;
						// Flag 624 gives the byte just before the map, so the first entry starts
						// at esMapStart + 1. Adding 16 bits reaches the info length field, and
						// each entry spans 4 + esInfoLen bytes.
						for(int i = esMapStart + 1; i < esMapStart + esMapLen; ) {
							int bitPos = (i << 3) + 16;
							if(bitPos/8 >= ba.length) break;
							int esInfoLen = getBits2(ba, bitPos, 16);
							i += 4; i += esInfoLen - 1; i++;
							count++;
						}
						
						ids = new int[count];
						// The fill pass repeats the walk. Its bounds test matches the counting
						// pass, so c stays within the array.
						for(int i = esMapStart + 1, c = 0; i < esMapStart + esMapLen; ) {
							int bitPos = i << 3;
							if(bitPos/8 >= ba.length) break;
							
							if(flag == 627) {
								ids[c] = getBits2(ba, bitPos, 8);
							}
							bitPos += 8;
							if(flag == 626) {
								ids[c] = getBits2(ba, bitPos, 8);
							}
							
							bitPos += 8;
							int esInfoLen = getBits2(ba, bitPos, 16);
							i += 4; i += esInfoLen - 1; i++;
							c++;
						}
				}
				
				return ids;
			}
		}
		return null;
	}
	
	/**
	 * In parserMode 0, l points at the pointer_field after the TS header and any adaptation field.
	 * Flag -1 logs the whole PAT, flag 511 returns program map PIDs and flag 512 returns program
	 * numbers. Other flags return null.
	 */
	private int[] readPatEntries(byte[] ba, int off, int len, int flag) {
		int[] pids = null;
		int l = parserMode == 0 ? off : -1;
		
		if((ba[off] & 0xff) == 0x47) {
			l += 4;
			if((ba[off + 3] & 0x30) >> 4 > 1)		//-- we have an adaption field
				l += (1 + (ba[off + 4] & 0xff));
		}
		
		switch(flag) {
			case -1: {
				DSJUtils.dump("PAT:      ", ba, off, len);
				DSJUtils.logln("    pointer_field: " + (ba[l] & 0xff) + "\n");
				int pos = l + 1 + (ba[l] & 0xff);
				DSJUtils.logln("    table_ID: " + (pos < 0 ? 0 : (ba[pos] & 0xff)));
				DSJUtils.logln("    section_syntax_indicator: " + ((ba[pos + 1] & 0xff) >> 7));
		        len = ((ba[pos + 1] & 0xf) << 8) | (ba[pos + 2] & 0xff);
				DSJUtils.logln("    section_length: " + len);
				DSJUtils.logln("    transport_stream_id: " + (((ba[pos + 3] & 0xff) << 8) | (ba[pos + 4] & 0xff)));
				DSJUtils.logln("    version_nr: " + ((ba[pos + 5] & 0x3e) >> 1));
				DSJUtils.logln("    current_next: " + (ba[pos + 5] & 1));
				DSJUtils.logln("    section_number: " + (ba[pos + 6] & 0xff));
				DSJUtils.logln("    last_section_number: " + (ba[pos + 7] & 0xff));
				pos += 8;
				// Entry count is section_length minus the 5 header bytes that follow it, divided
				// by 4, minus one slot for the CRC. A section_length of 17 gives 2 entries.
				int count = (len - 5)/4 - 1;
				for(int i = pos; i < pos + (count << 2); i += 4) {
					int prgNr = ((ba[i] & 0xff) << 8 | (ba[i + 1] & 0xff));
					int prgPid = ((ba[i + 2] & 0x1f) << 8 | (ba[i + 3] & 0xff));
					DSJUtils.logln("      program_number: " + prgNr);
					DSJUtils.logln("      program_map_PID: " + prgPid);			
				}
				
				DSJUtils.logln("");
				break;
			}
				
			case 511: 
			case 512: {
				int count = 0;
				
				// Counting stops before the CRC, or at PID 0x1fff or program number 0xffff, as
				// produced by 0xff stuffing.
				int sectLen = (ba[l + 2] & 0xf) << 8 | (ba[l + 3] & 0xff);
				// Assumes pointer_field 0, so table_id is at l + 1 and entries start at l + 9. An
				// entry starting at i fits if i + 4 <= l + sectLen. With l = 4 and sectLen 13,
				// only the entry at 13 is counted.
				for(int i = l + 9; i + 3 < ba.length && i + 4 <= l + sectLen; i += 4) {
					int prgNr = ((ba[i] & 0xff) << 8 | (ba[i + 1] & 0xff));
					int pid = ((ba[i + 2] & 0x1f) << 8 | (ba[i + 3] & 0xff));
						
					if(pid == 0x1fff || prgNr == 0xffff) break;
					count++;
				} 
				pids = new int[count];
				for(int i = l + 9, c = 0; i < l + 9 + (count << 2); i += 4, c++) {
					if(flag == 512)
						pids[c] = ((ba[i] & 0xff) << 8 | (ba[i + 1] & 0xff));
					if(flag == 511)
						pids[c] = ((ba[i + 2] & 0x1f) << 8 | (ba[i + 3] & 0xff));
				}
				break;
			}
			
		}
		return pids;
	}
	
	/**
	 * Index 50 with flag 502 picks PIDs out of raw packets. Index 52 with flag 503 then overwrites
	 * the matching type slots from the PMT. values needs at least 6 slots: [2] and [3] hold the
	 * first video-like PID and id, [4] and [5] the first audio-like PID and id on a different PID.
	 * A slot counts as empty while it is 0 or less.
	 */
	public final int[] fillValues(int index, byte[] ba, int off, int len, int flag, int[] values) {
		switch(index) {
			case 50:
				if(flag == 502) {
					for(int i = 0; i < ba.length - 10; i++) {
						int pid;
						if((ba[i] & 0xff) == 0x47 && i % packetSize == 0 &&
						   (pid = ((ba[i + 1] & 0x1f) << 8) | (ba[i + 2] & 0xff)) != 0 && pid < 2000 &&
						   (ba[i + 1] & 0x40) >> 6 != 0) {		//-- payload unit start
							// Only aligned packets on PIDs 1 to 1999 with payload_unit_start set
							// are used. Without an adaptation field, byte i + 7 is the byte after
							// the 00 00 01 start code that opens the payload.
							int streamId = ba[i + 7] & 0xff;
							if(values[2] <= 0 && (streamId >= 0xe0 && streamId <= 0xef || streamId == 1 ||
							   streamId == 2 || streamId == 16 || streamId == 27 || streamId == 104)) {
								values[2] = pid;
								values[3] = streamId;
							}
							if(values[4] <= 0 && (streamId >= 0xc0 && streamId <= 0xdf || streamId == 3 ||
							   streamId == 4 || streamId == 129 || streamId == 130 || streamId == 131 ||
							   streamId == 6) && pid != values[2]) {
								values[4] = pid;
								values[5] = streamId;
							}
						}
					}
				}
				return values;
			case 52:
				// Walks the PMT entries and copies the stream_type of each entry whose PID equals
				// values[2] or values[4] into values[3] or values[5].
				if(flag == 503) {
					int pos;
					// The table_id search starts at byte 8 or later and skips zero and 0xff bytes.
					for(pos = off < 8 ? 8 : off; ba[pos] == 0 || ba[pos] == (byte)0xff; pos++);
					// len bounds the walk, 4 bytes short for the CRC. Each step is 5 +
					// ES_info_length.
					for(int i = pos + 12 + ((ba[pos + 10] & 0xf) << 8 | (ba[pos + 11] & 0xff)); i < len - 4; i += 5 + ((ba[i + 3] & 0xf) << 8 | (ba[i + 4] & 0xff))) {
						int ePid = (ba[i + 1] & 0x1f) << 8 | (ba[i + 2] & 0xff);
						if(ePid == values[2]) values[3] = ba[i] & 0xff;
						if(ePid == values[4]) values[5] = ba[i] & 0xff;
					}
				}
				return values;
		}
		return values;
	}
	
	/**
	 * Expects the buffer to start at the 00 00 01 BC start code and reads each field with getBits2
	 * at a bit offset. A field flag returns as soon as its field is read, flag -1 logs everything,
	 * and every other path returns -1.
	 */
	private int parseProgramStreamMap(byte[] ba, int flag) {
		int sectionLength = 0;
		int bitPos = 32;
		
		sectionLength = getBits2(ba, bitPos, 16);
		if(flag == 620) return sectionLength;
		if(flag == -1) DSJUtils.logln(-1, "    program_stream_map_length: " + sectionLength);
		
		bitPos += 16;
		int currentNextIndicator = getBits2(ba, bitPos, 1);
		if(flag == 621) return currentNextIndicator;
		if(flag == -1) DSJUtils.logln(-1, "    current_next_indicator: " + currentNextIndicator);
		
		bitPos += 3;
		int psMapVersion = getBits2(ba, bitPos, 5);
		if(flag == 622) return psMapVersion;
		if(flag == -1) DSJUtils.logln(-1, "    program_stream_map_version: " + psMapVersion);
		
		// Past the 5-bit version come 7 reserved bits, which puts the marker bit at bit 63.
		bitPos += 12;
		boolean markerBit = getBits2(ba, bitPos, 1) == 1;		//-- should be 1
		if(!markerBit) System.err.println("marker bit not set!");
		
		bitPos++;
		int psInfoLength = getBits2(ba, bitPos, 16);
		if(flag == 623) return psInfoLength;
		if(flag == -1) DSJUtils.logln(-1, "    program_stream_info_length: " + psInfoLength);
		
		bitPos += (16 + psInfoLength * 8);
		
		int psMapLength = getBits2(ba, bitPos, 16);
		// Flag 624 returns the byte index of the last es_map_length byte, which is one before the
		// first map entry. getIntValues adds 1 to it.
		if(flag == 624) return (bitPos + 16)/8 - 1;
		if(flag == 625) return psMapLength;
		if(flag == -1) DSJUtils.logln(-1, "    program_stream_es_map_length: " + psMapLength);
		
		//-- we're already at start of ES map
		bitPos += 16;
		int end = bitPos/8;
		int off = bitPos/8;
		end += psMapLength;
		
		try {
			while(off < end) {
				if(bitPos/8 >= ba.length) break;
				
				int streamTypeID = getBits2(ba, bitPos, 8);
				if(flag == -1) DSJUtils.logln(-1, "\n        stream_type: " + streamTypeID);
				
				bitPos += 8;
				int streamID = getBits2(ba, bitPos, 8);
				if(flag == -1) DSJUtils.logln(-1, "        stream_id: " + streamID);
				
				bitPos += 8;
				int esInfoLength = getBits2(ba, bitPos, 16);
				if(flag == -1) DSJUtils.logln(-1, "        stream_info_length: " + esInfoLength);
				
				bitPos += 16;
				bitPos += (esInfoLength << 3);
				
				
				// off advances by 4 + ES_info_length per entry, in step with bitPos. An exception
				// from reading past the buffer end is caught and ends the walk.
				off += 4; off += esInfoLength - 1; off++;
				
			} } catch(Exception e) {}
		if(flag == -1) DSJUtils.logln("");
		
		return -1;
	}
	
	/**
	 * Logs a PMT. off0 starts at 0, so unless parserMode is 0 and off holds a sync byte, the table
	 * is read from the start of the buffer. In parserMode 0 the TS header and any adaptation field
	 * are skipped, and then zero or 0xff bytes up to table_id.
	 */
	private void parsePmt(byte[] ba, int off, int len) {
		if(off >= 0)
			for(; ba[off] == 0 || ba[off] == (byte)0xff; off++);
				
		int off0 = 0;
		if((parserMode == 0) & ((ba[off] & 0xff) == 0x47))
			off0 = off + 4;

		DSJUtils.dump("PMT on PID: " + (((ba[off + 1] & 0xf) << 8 | (ba[off + 2] & 0xff))), ba, off, ba.length);
		
		if(parserMode == 0) {
			if((ba[off + 3] & 0x30) >> 4 > 1)		//-- we have an adaption field
				off0 += (2 + (ba[off + 4] & 0xff));
		
			for(; ba[off0] == 0 || ba[off0] == (byte)0xff; off0++);
		}
		off = off0;

		
		DSJUtils.logln("\n");
		if(off >= 0)
			DSJUtils.logln("   Table ID: " + (ba[off] & 0xff));
		DSJUtils.logln("   section_syntax indicator: " + ((ba[off + 1] & 0xff) >> 7 ));
		DSJUtils.logln("   section length: " + ((ba[off + 1] & 0xf) << 8 | (ba[off + 2] & 0xff) ));
		DSJUtils.logln("   prg nr: " + ((ba[off + 3] & 0xff) << 8 | (ba[off + 4] & 0xff) ));
		DSJUtils.logln("   version nr: " + ((ba[off + 5] & 0x20) >> 1));
		DSJUtils.logln("   current_next: " + (ba[off + 5] & 1));
		DSJUtils.logln("   section number: " + (ba[off + 6] & 0xff));
		DSJUtils.logln("   last section: " + (ba[off + 7] & 0xff));
		
		DSJUtils.loglnDecHex(1, "PCR_PID",  ((ba[off + 8] & 0x1f) << 8 | (ba[off + 9] & 0xff)));
		
		int infoLen = (ba[off + 10] & 0xf) << 8 | (ba[off + 11] & 0xff);
		DSJUtils.logln("   prg info length: " + infoLen);
		
		//-- skip trailing stuffing bytes and the CRC
		int end = len - 4;
		// Scans back from len - 1 to the last byte that is not 0xff and treats it as the final CRC
		// byte. If len is 188 and that byte is at 40, entries are read while i < 36.
		for(int i = len - 1; i > off + 12 + infoLen; i--) {
			if(ba[i] != (byte)0xff) {
				end = i - 4;
				break;
			}
		}
		
		for(int i = off + 12 + infoLen; i < end;) {
			DSJUtils.log("      stream type: " + (ba[i] & 0xff));		
			String typeName = "unknown";
			try {
				// A code that is not in the table keeps the name unknown.
				for(int j = 0; j < streamTypeCodes.length; j++) {
					if((ba[i] & 0xff) == streamTypeCodes[j]) {
						typeName = streamTypeNames[j];
						break;
					}
				}
				DSJUtils.logln(" (" + typeName + ")");
			} catch(Exception e) {
				DSJUtils.logln("");
			}
			DSJUtils.loglnDecHex(2, "elementary PID", (((ba[i + 1] & 0x1f) << 8) | (ba[i + 2] & 0xff)));
			int inf = ((ba[i + 3] & 0xf) << 8) | (ba[i + 4] & 0xff);
			DSJUtils.logln("      ES_info_length: " + inf);
			i += inf + 4;
			i++;
		}
		DSJUtils.logln("");
	}
	
	/**
	 * off is expected at a pointer_field of 0. Returns the first program's 13-bit PID, or -1 if
	 * the read runs off the buffer.
	 */
	private static int readPmtPid(byte[] ba, int off) {
		try {
			return (ba[off + 11] & 0x1f) << 8 | (ba[off + 12] & 0xff);
		} catch(Exception e) { return -1; }
	}

	
	/**
	 * The first byte is data_identifier. Values 0x10 to 0x1F start a walk over data units, each an
	 * id byte and a length byte followed by a payload. Any other value is read as one PES data
	 * header. The result is always -1.
	 */
	private static int parseDvbPrivateData(byte[] ba, int off, int end, int flag) {
		if(flag < 0) DSJUtils.dump("DVB private data\n        ", ba, off, off + 16);
		int id = ba[off++] & 0xff;
		if(flag < 0) {
			DSJUtils.log("data_identifier: " + id);
            if(id >= 0x10 && id <= 0x1F) DSJUtils.logln(" (EBU data)");
            else if(id == 0x20) DSJUtils.logln(" (DVB subtitling)");
            else if(id == 0x21) DSJUtils.logln(" (DVB synchronous data stream)");
            else if(id == 0x22) DSJUtils.logln(" (DVB synchronized data stream)");
            else DSJUtils.logln("");
        }

		// The walk ends when off reaches end, or when a unit reports length 0.
		if(id >= 0x10 && id <= 0x1F) {
			int unitLength;
			while(off < end) {
				int unitId = ba[off++] & 0xff;
				if(flag < 0) DSJUtils.logln("data_unit_id: " + unitId);
				
                unitLength = ba[off++] & 0xff;
				if(flag < 0) DSJUtils.logln("data_unit_length: " + unitLength);
				
                if(unitId == 0x2 || unitId == 0x3) {
                    int fieldParity = (ba[off] & 0x20) >> 5;
                    if(flag < 0) DSJUtils.logln("    field_parity: " + fieldParity);
                    
                    int lineOffset = ba[off++] & 0x1f;
                    if(flag < 0) DSJUtils.logln("    line_offset: " + lineOffset);
                    
                    int framingCode = ba[off++] & 0xff;
                    if(flag < 0) DSJUtils.logln("    framing_code: " + framingCode);
                    
                    int magazineAddress = ((ba[off++] & 0xff) << 8) | (ba[off++] & 0xff);
                    if(flag < 0) DSJUtils.logln("    magazine_and_packet_address: " + magazineAddress);
                    
                    DSJUtils.dump(ba, off, off + 40);
                    
                    // Units 2 and 3 have already consumed 4 payload bytes, so adding unitLength -
                    // 4 reaches the next unit. A length of 44 means 4 + 40 bytes.
                    off += (unitLength - 4);
				}
				
                if(unitLength == 0) return -1;
            } 
            return -1;
		} else {
			// Reads sub_stream_id, two flags and a 4-bit header length. Optional fields follow
			// only when their flag is set.
			int subStreamId = ba[off++] & 0xff;
			if(flag < 0) DSJUtils.logln("        sub_stream_id: " + subStreamId);
            
            int ptsExtensionFlag =  (ba[off] & 0x80) >> 7;
			if(flag < 0) DSJUtils.logln("        PTS_extension_flag: " + ptsExtensionFlag);
            
            int outputRateFlag =  (ba[off] & 0x40) >> 6;
            if(flag < 0) DSJUtils.logln("        output_data_rate_flag: " + outputRateFlag);
            
            int headerLength = ba[off++] & 0xf;
			if(flag < 0) DSJUtils.logln("        PES_data_packet_header_length: " + headerLength);
            
            if(ptsExtensionFlag == 1) {
                int ptsExtension = (ba[off++] & 0x80) >> 7 | (ba[off++] & 0xff);
                if(flag < 0) DSJUtils.logln("        PTS_extension: " + ptsExtension);
            }
            
            if(outputRateFlag == 1) {
                int outputRate = (ba[off++] & 0xf) >> 4 | (ba[off++] & 0xff) | (ba[off++] & 0xff) | (ba[off] & 0xff);
                if(flag < 0) DSJUtils.logln("        output_data_rate: " + outputRate);
            }
		}
        
        return -1;
	}
    
    
    //-- CRC-32 over len bytes starting at off, computed bit by bit with a shift register
    private synchronized long computeCrc(byte[] buf, int off, int len) {
        // Each call restarts the register with every stage set to 1. The final value is not
        // inverted.
        long crc = 0;
        Arrays.fill(lfsrState, 1);
        int bpstCount = 0;
        int bitCount = len << 3;
        for(int bc = 0; bc < bitCount; bc++) {
            // Bits are taken most significant first: the mask is 0x80 >>> 0 for the first bit and
            // 0x01 for the eighth. After the eighth bit, bpstCount wraps to 0 and off moves to the
            // next byte.
            int inputBit = (buf[off] & 0x80 >>> bpstCount++) != 0 ? 1 : 0;
            
            if((bpstCount &= 7) == 0) off++;
            
            // Feedback is the input bit XOR the top stage. Stages flagged in taps take it on as
            // the register shifts up by one.
            int inputXOR = inputBit ^ lfsrState[31];
			for(int i = 31; i > 0; i--) {
				lfsrState[i] = taps[i] == 1 ? lfsrState[i - 1] ^ inputXOR : lfsrState[i - 1];
            }
			lfsrState[0] = inputXOR;
        }
        
        // Stage 31 becomes the most significant bit of the result, and stage 0 the least.
        for(int i = 0; i < 32; i++)
            crc = (crc << 1) | lfsrState[31-i];
        
        return crc;
    }
}
