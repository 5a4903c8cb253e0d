/*
 * Extracts NAL units and parameter-set blocks from H.264 byte streams, and reads single fields
 * from NAL header bytes, avcC records and sequence parameter sets. getHeader finds units by
 * scanning for start codes with hasStartCode or DSJUtils.MPEGStart, then either copies a unit out
 * or repacks the SPS and a following PPS with length or start-code prefixes. parseInt is the one
 * lookup entry point: its first argument picks the structure and its last argument picks the
 * field, and a negative value logs every field instead. Bit reads use getBits, readUE and
 * leadingZeros from the superclass, with a bit cursor that each caller advances by hand.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * <p>Helper class for retrieval of information from H.264 encoded video streams</p>
 *
 */
final class H264HeaderParser extends BitstreamParser {

	/**
	 * Tiers for getMaxBitrate: any tier at or below thresholdLow takes a level's first rate, while
	 * the other three thresholds must match exactly, so a tier such as 90 or 150 gets -1.
	 */
	private int thresholdLow = 77, thresholdMid = 100, thresholdHigh = 200, thresholdTop = 300;

	/**
	 * Sample aspect ratios as width/height pairs indexed by aspect_ratio_idc, so index 14 gives
	 * 4:3. parseSps skips idc 0 and reads idc 255 from the stream, so only rows 1 to 16 are used.
	 */
	private int[][] aspectRatios = new int[][] {
									{0, 1},
									{1, 1},
									{12, 11},
									{10, 11},
									{16, 11},
									{40, 33},
									{24, 11},
									{20, 11},
									{32, 11},
									{80, 33},
									{18, 11},
									{15, 11},
									{64, 33},
									{160, 99},
									{4, 3},
									{3, 2},
									{2, 1},
								};

	/**
	 * Eight names, one for each value of the 3-bit video_format field.
	 */
	private String[] videoFormats = new String[]{
									"Component",
									"PAL",
									"NTSC",
									"SECAM",
									"MAC",
									"Unspecified",
									"reserved",
									"reserved"
								};

	H264HeaderParser() {
		type = 8;
	}

	/**
	 * <p>Returns the first matching header/NALU</p>
	 * @param nalType int NALU type
	 * @param nal byte[] data to parse
	 * @param offset int start index
	 * @return byte[] the header data if found, null if not found.
	 */
	public final byte[] getHeader(int nalType, byte[] nal, int offset) {
		return getHeader(nalType, nal, offset, nal.length);
	}

	/**
	 * <p>Returns the first matching header/NALU</p>
	 * @param nalType int NALU type
	 * @param nal byte[] data to parse
	 * @param offset int start index
	 * @param end int end index
	 * @return byte[] the header data if found, null if not found.
	 */
	public final byte[] getHeader(int nalType, byte[] nal, int offset, int end) {
		byte[] m = null;
		int zero = 0, start = 0, stop = 0;
		int i = offset;
		// Modes 102, 103, 105, 106 and 107 repack data. Values 1, 5, 6, 7, 8, 24, 25 and 28 are
		// compared with the five type bits of each NAL header found. Any other value returns null.
		switch(nalType) {
			// Returns the byte three past the first MPEGStart match, then that position plus three
			// as two bytes, high byte first, keeping only its low 16 bits. A match at 10 gives
			// {nal[13], 0, 13}.
			case 102: {
				//scan for next MPEG start code
				while (offset < end - 3 && !DSJUtils.MPEGStart(nal, offset++));
				if(offset >= end - 3) return null;
				offset += 2;
				return new byte[]{nal[offset], (byte)(offset >> 8), (byte)offset};
			}
			// Packs the SPS and a directly following PPS as: a 2-byte big-endian SPS length, the
			// SPS, a 2-byte PPS length, then the PPS. Mode 106 starts the SPS at offset and 107 at
			// offset - 1, and both end it at q - 2, where q is the next start-code match.
			case 106:
			case 107: {
				i = nextStartCode(nal, i, end);
				if (i < 0) return null;
				// Example for 106 with offset 5 and q = 30: nextStartCode returns 31, so stop = 31
				// - 5 - 2 = 24 bytes, indices 5 to 28.
				stop = i - offset - (nalType == 106 ? 2 : 1);
				i += 2;
				// The unit at q + 3 is taken as the PPS only if it has a non-zero nal_ref_idc and
				// type 8. Otherwise start and zero stay 0, the PPS is empty and its length field
				// is 0. For a PPS header at 33 and a next match at 45, zero = 46 - 33 - 2 = 11.
				if (parseInt(0x66, nal, i, 1, 8000) != 0x00 && parseInt(0x66, nal, i, 1, 8001) == 0x08) {
					start = i;
					i = nextStartCode(nal, i, end);
					if (i < 0) return null;
					zero = i - start - 2;
				}
				if (stop < 0 || zero < 0 || offset - (nalType == 106 ? 0 : 1) < 0) return null;
				byte[] sps = new byte[stop], pps = new byte[zero];
				System.arraycopy(nal, offset - (nalType == 106 ? 0 : 1), sps, 0, sps.length);
				System.arraycopy(nal, start, pps, 0, pps.length);

				m = new byte[sps.length + pps.length + 4];
				// Both length fields keep only the low 16 bits of the length.
				m[0] = (byte)(sps.length >> 8);
				m[1] = (byte)sps.length;
				System.arraycopy(sps, 0, m, 2, sps.length);
				m[2 + sps.length] = (byte)(pps.length >> 8);
				m[2 + sps.length + 1] = (byte)pps.length;
				System.arraycopy(pps, 0, m, 2 + sps.length + 2, pps.length);
				if(nalType == 107) {
					DSJUtils.dump("sps: ", sps);
					DSJUtils.dump("pps: ", pps);
					DSJUtils.dump("unit: ", m);
				}
				return m;
			}
			// Writes a 00 00 01 prefix (m[0] and m[1] stay zero), then nal from offset - 1 through
			// q - 1. With offset 5 and q = 20, m has 19 bytes.
			case 103: {
				if (offset < 1) return null;
				i = nextStartCode(nal, i, end);
				if (i < 0) return null;
				m = new byte[i - offset + 3];
				m[2] = 1;
				System.arraycopy(nal, offset - 1, m, 3, m.length - 3);
				return m;
			}
			// Like 103, but with a 00 00 00 01 prefix. The copy runs from offset - 1 through i -
			// 3. If a PPS follows the match q, that is r - 2 (r being the next match); otherwise
			// it is q.
			case 105: {
				if (offset < 1) return null;
				i = nextStartCode(nal, i, end);
				if (i < 0) return null;
				i += 2;
				if (parseInt(0x66, nal, i, 1, 8000) != 0x00 && parseInt(0x66, nal, i, 1, 8001) == 0x08) {
					i = nextStartCode(nal, i, end);
					if (i < 0) return null;
				}
				m = new byte[i - offset + 3];
				m[3] = 1;
				System.arraycopy(nal, offset - 1, m, 4, m.length - 4);
				return m;
			}
			case 6:
			case 5:
			case 1:
			case 7:
			case 8:
			case 28:
			case 25:
			case 24: {
				// Each pass leaves i at p + 3, the header byte after match p. The inner scan is
				// bounded by the array length, not by end. When it finds nothing, the outer loop
				// stops and null is returned.
				while(i < Math.min(end, nal.length) - 4) {
					//scan for next start code
					while (i < nal.length - 3 && !hasStartCode(nal, i++));
					i += 2;
					//matching NAL unit type with non-zero nal_ref_idc?
					if(parseInt(0x66, nal, i, 1, 8000) != 0 && parseInt(0x66, nal, i, 1, 8001) == nalType) {
						// A unit with nal_ref_idc 0 is skipped even if its type matches. The copy
						// keeps the start code and stops before the next match q. With p = 10 and
						// q = 40, it returns 29 bytes, indices 10 to 38.
						start = i - 3;
						//scan for the start code ending this unit
						i = nextStartCode(nal, i, end);
						if (i < 0) return null;
						stop = i - 2;
						m = new byte[stop - start];
						System.arraycopy(nal, start, m, 0, m.length);
						return m;
					}
				}
				break;
			}
			default: ;
		}
		return null;
	}

	/**
	 * Returns the index just after the first position where hasStartCode matches, or -1 when none
	 * lies before min(end, nal.length) - 3.
	 */
	private int nextStartCode(byte[] nal, int i, int end) {
		final int limit = Math.min(end, nal.length) - 3;
		while (i < limit) {
			if (hasStartCode(nal, i++)) return i;
		}
		return -1;
	}

	/**
	 * Selector 0x65 reads avcC, 0x66 a NAL header byte and 0x68 an SPS. 8020 searches for
	 * emulation prevention with len as the end index. 8050 looks up getMaxBitrate with offset as
	 * level and len as tier. Other selectors return -1.
	 */
	public final int parseInt(int what, byte[] nal, int offset, int len, int struct) {
		switch(what) {
			case 0x65: {
				return parseAvcC(nal, offset, len, struct);
			}
			case 0x66: {
				// Bits 5-6 are nal_ref_idc and bits 0-4 the type, so 0x67 gives 3 and 7. 0x1F40
				// equals 8000. The early returns keep 8000 and 8001 from reading the two bytes
				// after offset.
				final int avcNri = (nal[offset] >> 5 & 0x03);
				if(struct == 0x1F40) return avcNri;
				final int avcType = (nal[offset] & 0x1F);
				if(struct == 8001) return avcType;
				final int nuSize =  (( (int)nal[offset + 1] & 0xff ) << 8) | (nal[offset + 2] & 0xff);
				if(struct == 8002) return nuSize;

				if(struct < 0) {
					DSJUtils.logln("\nAVC_NAL_HEADER: " + DSJUtils.hex(nal[offset]) + ", at " + nuSize);
					DSJUtils.logln("   avc_nal_nri: " + avcNri);
					DSJUtils.logln("   avc_nal_type: " + avcType + " - " + (avcType > 0 && avcType <= 23 ? "Single NAL unit packet per H.264" :
												avcType == 24 ? "STAP-A Single-time aggregation packet" :
												avcType == 25 ? "STAP-B Single-time aggregation packet" :
												avcType == 26 ? "MTAP16 Multi-time aggregation packet" :
												avcType == 27 ? "MTAP24 Multi-time aggregation packet" :
												avcType == 28 ? "FU-A  Fragmentation unit" :
												avcType == 29 ? "FU-B  Fragmentation unit" : "undefined"));
				}
				break;
			}
			case 0x68: {
				return parseSps(nal, offset, len, struct);
			}
			case 8020: {
				return findEmulationPrevention(nal, offset, len, struct);
			}
			case 8050: {
				return getMaxBitrate(offset, len);
			}
			// offset is a pixel count, struct a frame rate and len the tier. Below 25 fps the
			// lower level, or the lower pair's average, is used. 76800 pixels at 30 fps with tier
			// 77 gives (768000 + 2000000) / 2 = 1384000. Counts above 8388608 return -1.
			case 8051: {
				final float fps = struct;
				if(offset <= 12288) {
					return fps < 25 ? getMaxBitrate(11, len) : getMaxBitrate(12, len);
				} else if(offset <= 25344) {
					return fps < 25 ? getMaxBitrate(12, len) : getMaxBitrate(13, len);
				} else if(offset <= 76800) {
					return (fps < 25 ? (getMaxBitrate(12, len) + getMaxBitrate(13, len)) / 2 : (getMaxBitrate(13, len) + getMaxBitrate(20, len)) / 2);
				} else if(offset <= 101376) {
					return fps < 25 ? (getMaxBitrate(12, len) + getMaxBitrate(13, len)) / 2 : (getMaxBitrate(13, len) + getMaxBitrate(20, len)) / 2;
				} else if(offset <= 168960) {
					return (fps < 25 ? getMaxBitrate(20, len) : getMaxBitrate(21, len));
				} else if(offset <= 202752) {
					return (fps < 25 ? getMaxBitrate(21, len) : getMaxBitrate(22, len));
				} else if(offset <= 345600) {
					return (fps < 25 ? getMaxBitrate(22, len) : getMaxBitrate(30, len));
				} else if(offset <= 414720) {
					return (fps < 25 ? getMaxBitrate(30, len) : getMaxBitrate(31, len));
				} else if(offset <= 921600) {
					return (fps < 25 ? getMaxBitrate(31, len) : getMaxBitrate(32, len));
				} else if(offset <= 2073600) {
					return (fps < 25 ? getMaxBitrate(32, len) : getMaxBitrate(40, len));
				} else if(offset <= 2097152) {
					return (fps < 25 ? getMaxBitrate(40, len) : getMaxBitrate(41, len));
				} else if(offset <= 8388608) {
					return fps < 25 ? getMaxBitrate(42, len) : getMaxBitrate(50, len);
				}
			}
		}
		return -1;
	}

	/**
	 * Selectors 8010 to 8014 return version, profile, compatibility masked with 0xd0, level, and
	 * the low two bits of the fifth byte. Any other struct walks the parameter sets, logging only
	 * when struct is negative, and returns -1.
	 */
	private static int parseAvcC(byte[] nal, int offset, int len, int struct) {
		final int avcVersion = (nal[offset] & 0xff);
		if(struct == 8010) return avcVersion;
		final int avcProfile = (nal[offset + 1] & 0xff);
		if(struct == 8011) return avcProfile;
		final int avcCompat = (nal[offset + 2] & 0xd0);
		if(struct == 8012) return avcCompat;
		final int avcLevel = (nal[offset + 3] & 0xff);
		if(struct == 8013) return avcLevel;
		final int avcSize =   (nal[offset + 4] & 0x03);
		if(struct == 8014) return avcSize;

		if(struct < 0) {
			DSJUtils.logln("\nAVC_C: " + DSJUtils.hex(nal[0]));
			DSJUtils.logln("   avcC_version: " + avcVersion);
			DSJUtils.logln("   avcC_profile: " + avcProfile);
			DSJUtils.logln("   avcC_profileCompatibility: " + avcCompat);
			DSJUtils.logln("   avcC_level: " + avcLevel);
			DSJUtils.logln("   avcC_NALU_lengthSize: " + avcSize);
		}

		final int o = offset + 6;
		// Each entry is a 2-byte big-endian length s, then the unit, so l advances by s + 2. The
		// walk starts past the byte at offset + 5, and len is compared as an absolute index.
		for(int s = 0, l = o; l < len - 2; l += s, l += 2) {
			s = (nal[l] & 0xff) << 8 | nal[l + 1] & 0xff;
			switch(nal[l + 2] & 0x1F) {
				case 0x07: {//Sequence Parameter Set
					if(struct < 0) DSJUtils.logln("SPS, length: " + (s - 2));

					break;
				}

				case 0x08: {//Picture Parameter Set
					if(struct < 0) DSJUtils.logln("PPS, length: " + (s - 2));
					break;
				}
			}
		}
		return -1;
	}

	/**
	 * With i >= 0 returns the index of the 03 byte in the first 00 00 03 pattern, or -1; with i <
	 * 0 returns how many such patterns occur.
	 */
	private static int findEmulationPrevention(byte[] nal, int start, int end, int i) {
		int z = 0;
		// Every position is tested, so for bytes 00 00 03 01 from start 0 the index result is 2
		// and the count is 1. end - 2 keeps e + 2 in range.
		for(int e = start; e < end - 2; e++) {
			if((nal[e] & 0xff) == 0 && (nal[e + 1] & 0xff) == 0 && (nal[e + 2] & 0xff) == 3) {
				if(i >= 0) return e + 2;
				z++;
			}
		}
		return i < 0 ? z : -1;
	}

	/**
	 * Parses from byte o up to end index l, and returns as soon as the field selected by i is
	 * read. A field never reached, such as timing without VUI, gives -1.
	 */
	private int parseSps(byte[] nal, int o, int l, int i) {
		byte[] sps = nal;
		// The 03 of each 00 00 03 is dropped so that bit positions match the unescaped SPS. For o
		// = 0, l = 5 and bytes 64 00 00 03 01, stripped becomes 64 00 00 01. If the copy throws,
		// parsing continues on the original bytes.
		if(findEmulationPrevention(sps, o, l, 0x00) != -1) {
			try {
				//count emulation prevention bytes
				final int num = findEmulationPrevention(nal, o, l,-1);
				if(i < 0) DSJUtils.logln(3, "num. emulationPrevention bytes " +  num);
				byte[] stripped = new byte[l - o - num];
				int p = o;
				int s = o;
				int b = 0;
				while(p != -1) {
					if((p = findEmulationPrevention(nal, s, l, 0x00)) != -1) {
						System.arraycopy(nal, s, stripped, b, p - s);
						b += p - s;
						s = p + 1;
					} else {
						System.arraycopy(nal, s, stripped, b, l - s);
					}
				}
				if(i < 0) DSJUtils.dump(-1, "sps, minus emulation prev: ", stripped, 0, stripped.length);
				sps = stripped;
				o = 0;
			} catch(Exception e) {
				DSJUtils.logln(3, "error erradicating emulationPrevention bytes");
			}
		}
		// o is a byte index; x is the bit position read by getBits and readUE.
		int x = o << 3;
		final int idc = getBits(sps, x, 8);
		if(i < 0) DSJUtils.logln("   profile_idc: " + idc);
		x +=8;
		// After three flag bits, x += 5 skips the rest of that byte, so level_idc starts on the
		// next byte.
		final int constSet0 = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   const_set0: " + constSet0);
		final int constSet1 = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   const_set1: " + constSet1);
		final int constSet2 = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   const_set2: " + constSet2);
		x += 5;
		final int didc = getBits(sps, x, 8);
		if(i < 0) DSJUtils.logln("   level_idc: " + didc);
		x +=8;
		int b = readUE(sps, x);
		// After every readUE, the cursor moves past the code, which is twice its leading zero
		// count plus one bits long. Leaving this out misaligns every later field.
		x += (leadingZeros(sps, x) << 1) + 1;
		if(i < 0) DSJUtils.logln("   sps_id: " + b);
		// These profiles add chroma format, bit depths, a bypass flag and optional scaling lists.
		if(idc == 100 || idc == 110 || idc == 122 || idc == 244 || idc == 44 || idc == 83 || idc == 86
				|| idc == 118 || idc == 128 || idc == 138 || idc == 139 || idc == 134 || idc == 135) {
			final int chroma = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(chroma == 3) x++;
			//bit depth luma and chroma
			readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			//qpprime_y_zero_transform_bypass_flag
			x++;
			// With the flag set there are 8 list flags, or 12 for chroma format 3. The first six
			// lists hold 16 entries and the rest 64.
			if(getBits(sps, x++, 1) != 0) {
				for(int s = 0; s < (chroma != 3 ? 8 : 12); s++) {
					if(getBits(sps, x++, 1) != 0) x = skipScalingList(sps, x, s < 6 ? 16 : 64);
				}
			}
		}

		b = readUE(sps, x);
		x += (leadingZeros(sps, x) << 1) + 1;
		if(i < 0) DSJUtils.logln("   log2maxFrame: " + b);

		b = readUE(sps, x);
		x += (leadingZeros(sps, x) << 1) + 1;
		if(i < 0) DSJUtils.logln("   pic_order_cnt_type: " + b);
		if(b == 0) {
			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("   log2_pic_max_order_cnt: " + b);
		} else if(b == 1) {
			// The flag is read only to move the cursor. se(v) fields read with readUE keep the
			// cursor aligned, because the code lengths are equal.
			b = getBits(sps, x++, 1);
			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("   offset_for_non_ref_pic: " + b);
			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("   offset_for_top_to_bottom_field: " + b);
			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("   num_ref_frames_in_pic_order: " + b);
			for(int s = 0; s < b; s++) {
				int r = readUE(sps, x);
				x += (leadingZeros(sps, x) << 1) + 1;
				if(i < 0) DSJUtils.logln("       offset_for_ref_frame: " + r);
			}
		}

		b = readUE(sps, x);
		x += (leadingZeros(sps, x) << 1) + 1;
		if(i < 0) DSJUtils.logln("   num_ref_frames: " + b);

		b = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   gaps_in_frame_num_allowed: " + b);

		b = readUE(sps, x);
		x += (leadingZeros(sps, x) << 1) + 1;
		// Width is (b + 1) * 16, so 119 gives 1920. Selector 8035 returns b itself.
		if(i < 0) DSJUtils.logln("   pic_width_in_mbs: " + b + " (" + ((b + 1) << 4) + ")");
		if(i == 8035) return b;

		b = readUE(sps, x);
		x += (leadingZeros(sps, x) << 1) + 1;
		// Height in pixels is (b + 1) * 16 * (2 - flag), so b = 33 with flag 0 gives 1088.
		final int intl = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   pic_height_in_mbs: " + b + " (" + ((b + 1) << 4) * (2 - intl) + ")");
		if(i == 8036) return b;

		if(i < 0) DSJUtils.logln("   frame_mbs_only_flag: " + intl);
		if(i == 8037) return intl;

		if(intl == 0) {
			b = getBits(sps, x++, 1);
			if(i < 0) DSJUtils.logln("     mb_adaptive_frame_field_flag: " + b);
		}
		b = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   direct_8x8_inference_flag: " + b);

		b = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   frame_cropping_flag: " + b);

		if(b != 0) {
			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("     frame_crop_left_offset: " + b);

			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("     frame_crop_right_offset: " + b);

			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("     frame_crop_top_offset: " + b);

			b = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			if(i < 0) DSJUtils.logln("     frame_crop_bottom_offset: " + b);
		}
		b = getBits(sps, x++, 1);
		if(i < 0) DSJUtils.logln("   vui_parameter_present: " + b);
		if(b != 0) {
			int vuiPresent = getBits(sps, x++, 1);
			if(i < 0) DSJUtils.logln("     aspect_ratio_info_present_flag: " + vuiPresent);
//		aspect ratio
			if(vuiPresent != 0) {
				int aspRatioIdc = getBits(sps, x, 8);
				x += 8;
				if(i < 0) DSJUtils.logln("     aspect_ratio_idc: " + aspRatioIdc);
				if(i == 8060) return aspRatioIdc;

				// Idc 255 stores explicit 16-bit values. Idc 0 or 17 to 254 returns nothing for
				// 8038 and 8039, which then end with -1.
				if(aspRatioIdc == 0xFF) {
					int sarWidth = getBits(sps, x, 16);
					x += 16;
					if(i == 8038) return sarWidth;

					if(i < 0) DSJUtils.logln("       sar_width: " + sarWidth);
					int sarHeight = getBits(sps, x, 16);
					if(i == 8039) return sarHeight;

					x += 16;
					if(i < 0) DSJUtils.logln("       sar_height: " + sarHeight);
				} else if(aspRatioIdc != 0x00 && aspRatioIdc < aspectRatios.length) {
					if(i == 8038) return aspectRatios[aspRatioIdc][0];
					if(i == 8039) return aspectRatios[aspRatioIdc][1];
					if(i < 0) DSJUtils.logln("       sar_width: " + aspectRatios[aspRatioIdc][0]);
					if(i < 0) DSJUtils.logln("       sar_height: " + aspectRatios[aspRatioIdc][1]);
				}
			}

			int overScanPresent = getBits(sps, x++, 1);
			if(i < 0) DSJUtils.logln("     overscan_info_present_flag: " + overScanPresent);

			if(overScanPresent != 0) {
				x++;
			}
			int videoSignalPresent = getBits(sps, x++, 1);
			if(i < 0) DSJUtils.logln("     video_signal_type_present_flag: " + videoSignalPresent);

			if(videoSignalPresent != 0) {
				int vidFormat = getBits(sps, x, 3);
				if(i < 0) DSJUtils.logln("        video_format: " + vidFormat + " (" + videoFormats[vidFormat] + ")");
				x += 3;
				//full range flag
				getBits(sps, x++, 1);
				int colourPresent = getBits(sps, x++, 1);
				// The colour description is three 8-bit fields.
				if(colourPresent != 0) {
					//skip colour description
					x += 24;
				}
			}

			int chromaLocPresent = getBits(sps, x++, 1);
			if(chromaLocPresent != 0) {
				readUE(sps, x);
				x += (leadingZeros(sps, x) << 1) + 1;
				readUE(sps, x);
				x += (leadingZeros(sps, x) << 1) + 1;
			}

			int timingPresent = getBits(sps, x++, 1);
			if(i < 0) DSJUtils.logln("     timing_info_present_flag: " + timingPresent);

			if(timingPresent != 0) {
				int numUnits = getBits(sps, x, 32);
				if(i < 0) DSJUtils.logln("        num_units_in_tick: " + numUnits);
				if(i == 8043) return numUnits;

				x += 32;
				int b1 = getBits(sps, x, 32);
				if(i < 0) DSJUtils.logln("        time_scale: " + b1);
				if(i == 8044) return b1;
				x += 32;
				b = getBits(sps, x, 1);
				if(i < 0) DSJUtils.logln("        fixed_frame_rate_flag: " + b);
				// Returns the frame rate times 100, or -1 unless fixed_frame_rate_flag is 1.
				// num_units_in_tick 1001 with time_scale 60000 gives 2997. With num_units_in_tick
				// 0x15 and a time_scale ending in 1, that digit is dropped and the rest halved, so
				// 51 gives 2500.
				if(i == 8045) {
					if(b != 1) return -1;
					if(numUnits == 0x15 && b1 % 10 == 1) {
						return (int)((b1 - b1 % 10) / 2f * 100);
					} 
					return (int)(b1 / (2f * numUnits) * 100);
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the cursor after one list. Odd u maps to (u + 1) / 2 and even u to -u / 2, and the
	 * scale wraps modulo 256. Reading stops once the next scale is 0: from 8, a code of 16 gives
	 * -8 and ends the list.
	 */
	private int skipScalingList(byte[] sps, int x, int size) {
		int last = 8, next = 8;
		for(int j = 0; j < size && next != 0; j++) {
			final int u = readUE(sps, x);
			x += (leadingZeros(sps, x) << 1) + 1;
			final int delta = (u & 1) != 0 ? (u + 1) >> 1 : -(u >> 1);
			next = (last + delta + 256) % 256;
			last = next == 0 ? last : next;
		}
		return x;
	}
	
	

	/**
	 * Returns the bit rate for the given level and tier.
	 * @param level int
	 * @param tier int
	 * @return int
	 */
	private int getMaxBitrate(int level, int tier) {
		switch(level) {
			case 1: {
				if(tier <= thresholdLow) {
					return 64000;
				} else if (tier == thresholdMid) {
					return 80000;
				} else if (tier == thresholdHigh) {
					return 192000;
				} else if (tier == thresholdTop) {
					return 256000;
				}
				break;
			}
			case 10: {
				if(tier <= thresholdLow) {
					return 99000;
				} else if (tier == thresholdMid) {
					return 160000;
				} else if (tier == thresholdHigh) {
					return 384000;
				} else if (tier == thresholdTop) {
					return 512000;
				}
				break;
			}
			case 11: {
				if(tier <= thresholdLow) {
					return 192000;
				} else if (tier == thresholdMid) {
					return 240000;
				} else if (tier == thresholdHigh) {
					return 576000;
				} else if (tier == thresholdTop) {
					return 768000;
				}
				break;
			}
			case 12: {
				if(tier <= thresholdLow) {
					return 384000;
				} else if (tier == thresholdMid) {
					return 480000;
				} else if (tier == thresholdHigh) {
					return 1152000;
				} else if (tier == thresholdTop) {
					return 1536000;
				}
				break;
			}
			case 13: {
				if(tier <= thresholdLow) {
					return 768000;
				} else if (tier == thresholdMid) {
					return 960000;
				} else if (tier == thresholdHigh) {
					return 2304000;
				} else if (tier == thresholdTop) {
					return 3072000;
				}
				break;
			}
			case 20: {
				if(tier <= thresholdLow) {
					return 2000000;
				} else if (tier == thresholdMid) {
					return 2500000;
				} else if (tier == thresholdHigh) {
					return 6000000;
				} else if (tier == thresholdTop) {
					return 8000000;
				}
				break;
			}
			case 21:
			case 22: {
				if(tier <= thresholdLow) {
					return 4000000;
				} else if (tier == thresholdMid) {
					return 5000000;
				} else if (tier == thresholdHigh) {
					return 12000000;
				} else if (tier == thresholdTop) {
					return 16000000;
				}
				break;
			}
			case 30: {
				if(tier <= thresholdLow) {
					return 10000000;
				} else if (tier == thresholdMid) {
					return 12500000;
				} else if (tier == thresholdHigh) {
					return 30000000;
				} else if (tier == thresholdTop) {
					return 40000000;
				}
				break;
			}
			case 31: {
				if(tier <= thresholdLow) {
					return 14000000;
				} else if (tier == thresholdMid) {
					return 17500000;
				} else if (tier == thresholdHigh) {
					return 42000000;
				} else if (tier == thresholdTop) {
					return 56000000;
				}
				break;
			}
			case 32: {
				if(tier <= thresholdLow) {
					return 20000000;
				} else if (tier == thresholdMid) {
					return 25000000;
				} else if (tier == thresholdHigh) {
					return 60000000;
				} else if (tier == thresholdTop) {
					return 80000000;
				}
				break;
			}
			case 40: {
				if(tier <= thresholdLow) {
					return 20000000;
				} else if (tier == thresholdMid) {
					return 25000000;
				} else if (tier == thresholdHigh) {
					return 60000000;
				} else if (tier == thresholdTop) {
					return 80000000;
				}
				break;
			}
			case 41: {
				if(tier <= thresholdLow) {
					return 50000000;
				} else if (tier == thresholdMid) {
					return 62500000;
				} else if (tier == thresholdHigh) {
					return 150000000;
				} else if (tier == thresholdTop) {
					return 200000000;
				}
				break;
			}
			case 42: {
				if(tier <= thresholdLow) {
					return 50000000;
				} else if (tier == thresholdMid) {
					return 62500000;
				} else if (tier == thresholdHigh) {
					return 150000000;
				} else if (tier == thresholdTop) {
					return 200000000;
				}
				break;
			}
			case 50: {
				if(tier <= thresholdLow) {
					return 135000000;
				} else if (tier == thresholdMid) {
					return 168750000;
				} else if (tier == thresholdHigh) {
					return 405000000;
				} else if (tier == thresholdTop) {
					return 540000000;
				}
				break;
			}
			case 51: {
				if(tier <= thresholdLow) {
					return 240000000;
				} else if (tier == thresholdMid) {
					return 300000000;
				} else if (tier == thresholdHigh) {
					return 720000000;
				} else if (tier == thresholdTop) {
					return 960000000;
				}
				break;
			}
		}
		return -1;
	}
}
