/*
 * Strips RTP payload headers from H.263 video packets and forwards the bare bitstream to an
 * RTPChannel, flagging intra-coded pictures in the marker. setSDPCodecInfo may switch to the
 * two-byte RFC 4629 header layout. prescan then reads width and height from a first packet's
 * picture header. checkForHeader adjusts lengths using the inherited packetLength, and
 * handlePacket finds each payload start; all of them share the mode flag and header lengths.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

final class JpegVideoHandler extends RTPHandler {
	private DSMediaType mt;
	private RTPChannel ch;
	private boolean formatKnown;
	private boolean rfc4629Mode;

	/**
	 * Fixed at construction; enables the picture header trace in handlePacket.
	 */
	private boolean debugEnabled = DSEnvironment.getDebugLevel() > 6;
	/**
	 * Indexed by the 3-bit source format field; entries 0, 6 and 7 are 0, so those indexes leave
	 * the format unknown.
	 */
	private static final int[] sourceWidths = new int[] {0, 128, 176, 352, 704, 1408, 0, 0};
	private static final int[] sourceHeights = new int[] {0, 96, 144, 288, 576, 1152, 0, 0};

	/**
	 * 4 by default, 2 in RFC 4629 mode; headerLength falls back to this after each checkForHeader
	 * match.
	 */
	private int defaultHeaderLength = 4;
	private int headerLength = defaultHeaderLength;

	JpegVideoHandler(DSMediaType mt, RTPChannel channel) {
		byte[] sampleHeader = {0, 0, -127, -22, 12, 4, 63, -4, -89, -97, -44, -120, -56, -61, 47, -13, -97, -6};
		this.mt =  mt;
		this.ch = channel;
		// Known only when subtype, width and height are all nonzero; otherwise prescan must fill
		// them in.
		if(mt.getSubType() != 0 && mt.getWidth() != 0 && mt.getHeight() != 0) {
			formatKnown = true;
		}
		mt.setFormatType(0);
	}

	public final void setSDPCodecInfo(String pt) {
		// RFC 4629 payload types use the shorter 2 byte payload header
		if(pt.equalsIgnoreCase("H263-1998") || pt.equalsIgnoreCase("H263-2000")) {
			rfc4629Mode = true;
			headerLength = defaultHeaderLength = 2;
			DSJUtils.logln(6, new StringBuffer("H263RTPHandler, pt: ").append(pt).append(", switch to rfc4629-mode").toString());
		}
	}

	public final boolean prescan(byte[] data, int hint) {
		// A packet shorter than two bytes counts as all header, so the size check below fails.
		int hl = data.length > 1 ? getHeaderLength(data, 0) : data.length;

		DSJUtils.logln(6, new StringBuffer("prescan header length ").append(hl).toString());
		// In RFC 4629 mode the start code's two zero bytes are not carried, so only the 0x80
		// pattern byte is tested.
		if(data.length >= hl + 6 && (
				(!rfc4629Mode && data[hl] == 0 && data[hl + 1] == 0 && (data[hl + 2] & 0xFC) == 0x80)
			|| (rfc4629Mode && (data[hl] & 0xFC) == 0x80)))  {
			// Source format is bits 2..4 of picture byte 4; e.g. 0x08 gives 2, i.e. 176x144.
			int src = (data[hl + (rfc4629Mode ? 2 : 4)] >> 2) & 7;
			DSJUtils.logln(6, new StringBuffer("prescan SRC field: ").append(src).toString());
			if(src > 0 && src < 6) {
				mt.setWidth(sourceWidths[src]);
				mt.setHeight(sourceHeights[src]);
			} else if (src == 6) {
				mt.setWidth(176);
				mt.setHeight(144);
			} else if(src == 7) {
				// Bit 38 from the picture start holds the 3-bit UFEP; with hl 4 in default mode
				// that is packet bit 70. UFEP 1 means the next 3 bits give a source format index.
				int spos = ((hl - (rfc4629Mode ? 2 : 0)) << 3) + 38;
				int f =  DSJUtils.getBits(data, spos, 3);
				DSJUtils.logln(6, new StringBuffer("h263+,  UFEP: ").append(f).toString());
				if(f == 1) {
					spos += 3;
					f =  DSJUtils.getBits(data, spos, 3);
					mt.setWidth(sourceWidths[f]);
					mt.setHeight(sourceHeights[f]);
				} else {
					mt.setWidth(352);
					mt.setHeight(288);
				}
			}
		}
		formatKnown = (mt.getSubType() != 0 && mt.getWidth() != 0 && mt.getHeight() != 0);
		return formatKnown;
	}

	public final int checkForHeader(byte[] data, int pktLength) {
		// Acts only when packetLength is set and pktLength equals it plus the current header
		// length minus one; otherwise pktLength passes through.
		if(formatKnown && packetLength > 0 && packetLength + 1 < data.length && pktLength == packetLength + headerLength - 1) {
			int hl = getHeaderLength(data, packetLength);
			// First mismatch only records the header length found at packetLength; a later
			// matching call strips it.
			if(headerLength == defaultHeaderLength && hl != defaultHeaderLength) {
				headerLength = hl;
				return pktLength;
			} else {
				DSJUtils.dump(7, new StringBuffer(" headerCheck at ").append(packetLength).append(" hLength: ").append(hl).toString(), data, packetLength, 16);
				headerLength = defaultHeaderLength;
				if(!rfc4629Mode) {
					packetLength = -1;
					return pktLength - hl;
				} else {
					// With P set, a nonzero PLEN replaces hl and the two bytes at packetLength are
					// zeroed.
					if((data[packetLength] & 4) != 0) {// RFC4629: P bit set
						int phl = getExtraHeaderLength(data, packetLength);
						if(phl > 0) {
							data[packetLength] = 0;
							data[packetLength + 1] = 0;
							hl = phl;
						}
						packetLength = -1;
						return pktLength - hl;
					} else {
						packetLength = -1;
						return pktLength - hl;
					}
				}
			}
		}
		return pktLength;
	}

	public final boolean handlePacket(byte[] data, int offset, int length, int ts, int seqnum, int marker) {
		try {
			int dataOffset;
			// 0, 4, 8 or 12 in default mode; 2 plus the V byte plus PLEN in RFC 4629 mode.
			int hLength = getHeaderLength(data, offset);
			DSJUtils.dump(7, new StringBuffer(" hLength: ").append(hLength).append(" ").append(length).toString(), data, 0, 16);
			// m != 0 marks an intra coded picture
			int m = -1;
			// m becomes 1 when the coding type bits are 0: bit 38 normally, bits 59..61 with UFEP
			// 1, else bits 41..43.
			if(!rfc4629Mode) {
				dataOffset = offset + hLength;
				if(isExtendedSrcFormat(data, hLength) ) {	// extended PTYPE present
					int ufep = DSJUtils.getBits(data, (hLength << 3) + 38, 3);
					if(ufep == 1) {
						m = DSJUtils.getBits(data, (hLength << 3) + 59, 3) == 0 ? 1 : 0;
					} else {
						m = DSJUtils.getBits(data, (hLength << 3) + 41, 3) == 0 ? 1 : 0;
					}
				} else {
					m = DSJUtils.getBits(data, (hLength << 3) + 38, 1) == 0 ? 1 : 0;
				}
			} else {
				dataOffset = offset;	 // RFC4629:
				// The header's last two bytes stand in for the start code zeros, so dataOffset
				// backs up two bytes; with hLength 2 the header itself is overwritten.
				if((data[offset] & 4) != 0) {	// P bit set
					if(hLength != 2) {
						dataOffset += hLength - 2;
					}
					// restore the two zero bytes of the picture start code
					data[dataOffset] = 0;
					data[dataOffset + 1] = 0;
				} else {
					dataOffset += hLength;
				}
				if(isExtendedSrcFormat(data, dataOffset )) {	// extended PTYPE present
					int ufep = DSJUtils.getBits(data, (dataOffset << 3) + 38, 3);
					if(ufep == 1) {
						m = DSJUtils.getBits(data, (dataOffset << 3) + 59, 3) == 0 ? 1 : 0;
					} else {
						m = DSJUtils.getBits(data, (dataOffset << 3) + 41, 3) == 0 ? 1 : 0;
					}
				} else {
					m = DSJUtils.getBits(data, (dataOffset << 3) + 38, 1) == 0 ? 1 : 0;
				}
			}
			if(debugEnabled) {
				if(data[dataOffset] != 0 || data[dataOffset + 1] != 0 || (data[dataOffset + 2] & 0xFC) != 0x80) {
					DSJUtils.logln(2, "invalid startCode");
				}
				int pos = (dataOffset << 3) + 22; // 22 bits head
				int tr = DSJUtils.getBits(data, pos, 8);
				pos += 8;

				int marker10 = DSJUtils.getBits(data, pos++, 1); //       Marker bit ("1")
				if(marker10 != 1) {
					DSJUtils.logln(2, "H263, false data - bit 30 must be 1");
				} else {
					int marker11 = DSJUtils.getBits(data, pos++, 1); //       Marker bit ("0")
					if(marker11 != 0) {
						DSJUtils.logln(2, "H263, false data - bit 31 must be 0");
					} else {
						int splitScreen = DSJUtils.getBits(data, pos++, 1); //       Split screen indicator
						int docCamera = DSJUtils.getBits(data, pos++, 1); //       Document camera indicator
						int picFreeze = DSJUtils.getBits(data, pos++, 1); //       Freeze picture release

						int sourceFormat = DSJUtils.getBits(data, pos, 3); // 3  Source format
								pos += 3;
						int ptypeExt = -1;
						int picCoding = -1;
						if(sourceFormat == 7) {
							ptypeExt = DSJUtils.getBits(data, pos, 3); // UFEP
									pos += 3;
							if(ptypeExt == 1) {
								sourceFormat = DSJUtils.getBits(data, pos, 3);

								System.out.println(new StringBuffer("ext. dim: ").append(sourceWidths[sourceFormat]).append("*").append(sourceHeights[sourceFormat]).toString());
								pos += 3; // Source Format
								// Skips the rest of the optional part so pos lands on the picture
								// coding type.
								pos += 15; // rest of the optional part
							}
							picCoding = DSJUtils.getBits(data, pos, 3);
						} else {
							picCoding = DSJUtils.getBits(data, pos, 1);
						}
						DSJUtils.logln(new StringBuffer("temporal ref: ").append(tr).append("\n")
								.append(ptypeExt != -1 ? "extended ptype present\n" : "")
								.append("src format: ").append(sourceFormat).append(" (").append(sourceWidths[sourceFormat]).append("*").append(sourceHeights[sourceFormat]).append(")\n")
								.append("pic. coding type: ").append(picCoding).toString());
					}
				}
			}

			// Intra pictures always leave with marker bit 0 set, on top of the marker passed in.
			if(m != 0) marker |= 1;
			DSJUtils.dump(7, new StringBuffer("out,  dataOffset: ").append(dataOffset).toString(), data, dataOffset, 16);

			ch.sendPacket(
				data,
				dataOffset,
				length,
				seqnum,
				ts,
				marker);

		} catch (Exception e) {
			// Any exception, such as an index past the packet end, is printed and true is still
			// returned.
			e.printStackTrace();
		}

		return true;
	}

	private int getHeaderLength(byte[] data, int offset) {
		int hl;
		if(!rfc4629Mode) {
			// Top bit set gives 8, both top bits 12; otherwise 4, or 0 when two zero start code
			// bytes open the packet.
			if((data[offset] & 0x80) != 0) {
				if((data[offset] & 0x40) != 0) return 12;
				return 8;
			} else {
				if(data[offset] == 0 && data[offset + 1] == 0) // no payload header, picture start code follows
					return 0;
				else
					return 4;
			}
		} else {
			hl = 2;
			// Base 2 bytes, plus 1 if V (bit 1) is set, plus PLEN.
			if((data[offset] & 2) != 0) { // V bit: one extra header byte
				hl++;
			}
			hl += getExtraHeaderLength(data, offset);
		}
		return hl;
	}

	private boolean isExtendedSrcFormat(byte[] data, int offset) {
		if(!rfc4629Mode) {
			// offset must point at the start code; in RFC 4629 mode it is checked first, so
			// without restored zero bytes this returns false.
			int src = (data[offset + 4] >> 2) & 7;
			return (src == 7);

		} else if(data[offset] == 0 && data[offset + 1] == 0 && (data[offset + 2] & 0xFC) == 0x80) {
			int src = (data[offset + 4] >> 2) & 7;
			return (src == 7);
		}
		return false;
	}

	private static int getExtraHeaderLength(byte[] data, int offset) {
		// PLEN is 6 bits: bit 0 of the first byte above the top five bits of the second; e.g.
		// 0x01, 0x28 gives 32 + 5 = 37.
		return (data[offset] & 1) << 5 | ((data[offset + 1] >> 3) & 0x1F);
	}
}
