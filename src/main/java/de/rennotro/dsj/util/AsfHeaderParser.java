/*
 * Locates and decodes ASF header objects held in a byte array. An object is found by matching only
 * the first four bytes of its GUID, in the byte order hexToBytes produces. It is then cut out
 * using the 64-bit size that follows the GUID, or, when that size is below the table minimum, the
 * distance to the next known object. getHeader and getHeaders return such slices. parseInt,
 * parseLong and parseString expect a slice that begins with the object, which matchesGuid checks
 * at offset 0, and return the field picked by a numeric param code; a negative code logs every
 * field instead.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Vector;

final class AsfHeaderParser extends BitstreamParser {

    /**
     * constructor
     *
     */
    AsfHeaderParser() {
        super();
        // Sets the type code inherited from BitstreamParser to 7.
        type = 7;
    }

	private static String
			headerGuid = "75B22630-668E-11CF-A6D9-00AA0062CE6C",
			headerExtensionGuid =  "5FBF03B5-A92E-11CF-8EE3-00C00C205365",
			filePropertiesGuid =  "8CABDCA1-A947-11CF-8EE4-00C00C205365",
			contentDescriptionGuid =  "75B22633-668E-11CF-A6D9-00AA0062CE6C",
			extendedContentDescriptionGuid =  "D2D0A440-E307-11D2-97F0-00A0C95EA850",
			streamPropertiesGuid =  "B7DC0791-A9B7-11CF-8EE6-00C00C205365",
			extendedStreamPropertiesGuid = "14E6A5CB-C672-4332-8399-A96952065B5A",
			streamBitratePropertiesGuid =  "7BF875CE-468D-11D1-8D82-006097C9A2B2",
			codecListGuid = "86D15240-311D-11D0-A3A4-00A0C90348F6",
			languageListGuid = "1EFB1A30-0B62-11D0-A39B-00A0C90348F6",
			metadataGuid = "F487CD01-A951-11CF-8EE6-00C00C205365",
			scriptCommandGuid = "D6E229DC-35DA-11D1-9034-00A0C90349BE",
			contentEncryptionGuid = "75B22635-668E-11CF-A6D9-00AA0062CE6C",
			bitrateMutualExclusionGuid = "2211B3FA-BD23-11D2-B4B7-00A0C955FC6E",
			paddingGuid = "2211B3FB-BD23-11D2-B4B7-00A0C955FC6E",
			metadataLibraryGuid = "298AE614-2622-4C17-B935-DAE07EE9289C",
			indexParametersGuid = "2211B3FC-BD23-11D2-B4B7-00A0C955FC6E",
			indexGuid = "1806D474-CADF-4509-A4BA-9AABCB96AAE8",
			dataObjectGuid = "75B22636-668E-11CF-A6D9-00AA0062CE6C";

	/**
	 * The order is load-bearing: getHeader and getHeaders map id 10 to 18 onto indices 0 to 8, so
	 * id 12 selects filePropertiesGuid. getNextHeaderStart and getHeaders(-1) search the GUIDs in
	 * this order.
	 */
	private static String[] headerGuids = new String[] {
			headerGuid, headerExtensionGuid, filePropertiesGuid, contentDescriptionGuid, extendedContentDescriptionGuid, streamPropertiesGuid,
			extendedStreamPropertiesGuid, streamBitratePropertiesGuid, codecListGuid, languageListGuid,
			metadataGuid, scriptCommandGuid, contentEncryptionGuid, bitrateMutualExclusionGuid, paddingGuid,
			metadataLibraryGuid, indexParametersGuid,indexGuid, dataObjectGuid
		};

	/**
	 * Parallel to headerGuids by index, with one more entry than there are GUIDs. Example: id 12
	 * gives index 2 and a minimum of 104, which is where the last file-properties field read by
	 * parseLong ends (bit 800 + 32 = byte 104). Index 18 is -1, so a data object's size is never
	 * replaced.
	 */
	private static final int[] minHeaderLengths = {
		30, 46, 104, 34, 26, 78, 88, 26, 44, 44, 48, 42, 44, 40, 40, 24, 32, 24, -1, -1
	};

	private static String
			audioMediaGuid = "BC19EFC0-5B4D-11CF-A8FD-00805F5C442B",
			videoMediaGuid = "F8699E40-5B4D-11CF-A8FD-00805F5C442B",
			commandMediaGuid = "59DACFC0-59E6-11D0-A3AC-00A0C90348F6",
			jfifMediaGuid = "B61BE100-5B4E-11CF-A8FD-00805F5C442B",
			degradableJpegGuid = "35907DE0-E415-11CF-A917-00805F5C442B",
			fileTransferMediaGuid = "91BD222C-F21C-497A-8B6D-5AA86BFC0185",
			binaryMediaGuid = "3AFB65E2-47EF-40F2-AC2C-70A90D71D343",
			webStreamMediaGuid = "776257D4-C627-41CB-8F81-7AC7FF1C40CC",
			webStreamAudioGuid = "DA1E6B13-8359-4050-B398-388E965BF00C";

	/**
	 * getStreamProperties reports a stream's type as its index in this array, e.g. 1 for the
	 * second GUID.
	 */
	private static String[] streamTypeGuids = new String[] {
			audioMediaGuid, videoMediaGuid, commandMediaGuid, jfifMediaGuid, degradableJpegGuid, fileTransferMediaGuid,
			binaryMediaGuid, webStreamMediaGuid, webStreamAudioGuid
		};

	/**
	 * Returns a copy of the first object whose GUID prefix matches id, or null when there is no
	 * match, the id is not handled, or the size is unusable.
	 */
	public final byte[] getHeader(int id, byte[] stream) {
		byte[] header = null;
		try {
			switch(id) {
				case 8:
					// id 8 copies the fixed 32 bytes at the start of the stream. A shorter array
					// throws, which the catch turns into null.
					header = new byte[32];
					System.arraycopy(stream, 0, header, 0, 32);
					return header;
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					byte[] g = hexToBytes(headerGuids[id - 10], true);
					// The bound keeps the four-byte compare inside the array. The size read at i +
					// 16 may still run past the end; the catch handles that.
					for(int i = 0; i < stream.length - 4; i++) {
						if(stream[i + 0] == g[0] && stream[i + 1] == g[1] && stream[i + 2] == g[2] && stream[i + 3] == g[3]) {
							int l = 0;
							// object size: 64 bit little endian after the 16 byte guid
							for(int j = 0; j < 8; j++) l |= (stream[i + 16 + j] & 255) << (j << 3);
							// Example: an object at i = 100 whose size reads 20, for a minimum of
							// 30, with the next known GUID at 180, gets l = 80. If no later GUID
							// exists, l becomes -1 - i and the next check returns null.
							if(l < minHeaderLengths[id - 10]) l = getNextHeaderStart(0, stream, i, stream.length) - i;
							// A negative size, or one that runs past the end of the array, gives
							// null rather than a partial copy.
							if(l < 0 || l > stream.length - i) return null;
							header = new byte[l];
				        	System.arraycopy(stream, i, header, 0, header.length);
				        	return header;
						}
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("dsj: ASFParser - error reading header: " + e.toString());
		}
		return null;
	}

	/**
	 * Collects every object matching id (10 to 18), or every known object when id is -1, in the
	 * order found. Returns null when nothing is found.
	 */
	public final byte[][] getHeaders(int id, byte[] stream) {
		byte[] header = null;
		Vector<byte[]> headers = new Vector<byte[]>();
		byte[] g;
		int i, j, l, n;
		try {
			switch(id) {
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					g = hexToBytes(headerGuids[id - 10], true);
					for(i = 0; i < stream.length - 4; i++) {
						if(stream[i + 0] != g[0] || stream[i + 1] != g[1] || stream[i + 2] != g[2] || stream[i + 3] != g[3]) continue;
						for(j = l = 0; j < 8; j++) l |= (stream[i + 16 + j] & 255) << (j << 3);
						// Same fallback as in getHeader.
						if(l < minHeaderLengths[id - 10]) l = getNextHeaderStart(0, stream, i, stream.length) - i;
						// A bad size here returns null and discards any objects already collected.
						if(l < 0 || l > stream.length - i) return null;
						header = new byte[l];
						System.arraycopy(stream, i, header, 0, header.length);
						headers.add(header);
						// Together with the loop's i++, this moves the scan to i + l, so bytes
						// inside a copied object are not searched again.
						i += l - 1;
					}
					break;
				// The results are grouped by the GUID order of headerGuids, not by position in the
				// stream.
				case -1:
					// all header objects
					for(j = 0;  j < headerGuids.length; j++) {
						g = hexToBytes(headerGuids[j], true);
						// Scanning begins at offset 16, so an object that starts in the first 16
						// bytes is not collected.
						for(i = 16; i < stream.length - 4; i++) {
							if(stream[i + 0] != g[0] || stream[i + 1] != g[1] || stream[i + 2] != g[2] || stream[i + 3] != g[3]) continue;
							for(l = 0, n = 0; n < 8; n++) l |= (stream[i + 16 + n] & 255) << (n << 3);
							if(l < minHeaderLengths[j]) {
								DSJUtils.logln(-1, "Warning: incorrect headerlength: " + l + " in asf bitstream. Should be minimum: " + minHeaderLengths[j]);
								l = getNextHeaderStart(0, stream, i, stream.length) - i;
							}
							if(l < 0) return null;
							// Unlike the id case, an object that runs past the end only stops the
							// search for this GUID; the next GUID is still searched.
							if(l > stream.length - i) break;
							header = new byte[l];
							try {
								System.arraycopy(stream, i, header, 0, header.length);
								headers.add(header);
							} catch(Exception e) {}
							i += l - 1;
						}
					}
					break;
				default:
					break;
			}
			if(headers.size() > 0) {
				byte[][] result = new byte[headers.size()][];
				for(i = 0; i < result.length; i++) {
					// Removing from index 0 each time keeps insertion order.
					result[i] = headers.remove(0);
				}
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("dsj: ASFParser - error reading header: " + e.toString());
		}
		return null;
	}

	/**
	 * Only type 0 is searched. It returns the first position of the first GUID in table order that
	 * occurs after start + 16, which need not be the closest object. Returns -1 when none is
	 * found.
	 */
	public final int getNextHeaderStart(int type, byte[] stream, int start, int end) {
		byte[] g;
		if(type == 0) {
			for(int k = 0; k < headerGuids.length; k++) {
				g = hexToBytes(headerGuids[k], true);
				for(int i = start + 16; i < stream.length - 4; i++) {
					if(stream[i + 0] == g[0] && stream[i + 1] == g[1] && stream[i + 2] == g[2] && stream[i + 3] == g[3]) return i;
				}
			}
		}
		return -1;
	}

	/**
	 * For header 8, start is a bit cursor into an RTP payload header. Each param code from 7100 to
	 * 7108 returns its field as soon as it is read. Header 17 passes param as a stream number to
	 * getStreamBitrate.
	 */
	public final int parseInt(int header, byte[] stream, int start, int end, int param) {
		switch(header) {
			case 8: // ASF RTP payload header
				int p =      getBits2(stream, start++, 1);
				if(param == 7100) return p;
				int f =      getBits2(stream, start++, 1);
				if(param == 7101) return f;
				int g =      getBits2(stream, start++, 1);
				if(param == 7102) return g;
				int c =      getBits2(stream, start++, 1);
				if(param == 7103) return c;
				// Skips the four bits that follow the four one-bit flags, so objId starts at bit
				// 8.
				start += 4;
				int objId =  getBits2(stream, start, 8);
				if(param == 7104) {
					return objId;
				}
				start += 8;
				int dpt =    getBits2(stream, start, 16);
				if(param == 7105) {
					return dpt;
				}
				start += 16;
				int pt =     getBits2(stream, start, 32);
				if(param == 7106) {
					return pt;
				}
				start += 32;
				int oio = 0;
				int os = 0;
				// The two extra 32-bit fields exist only when F is set. Otherwise codes 7107 and
				// 7108 fall through to -1.
				if(f != 0) {
					oio =    getBits2(stream, start, 32);
					if(param == 7107) {
						return oio;
					}
					start += 32;
					os =     getBits2(stream, start, 32);
					if(param == 7108) {
						return os;
					}
				}
				// A param of zero or below logs every field. The method then returns -1, as it
				// does for any code it does not match.
				if(param <= 0) {
					DSJUtils.logln("ASF_RTP header:");
					DSJUtils.logln("   asf_rtp_P: " + p);
					DSJUtils.logln("   asf_rtp_F: " + f);
					DSJUtils.logln("   asf_rtp_G: " + g);
					DSJUtils.logln("   asf_rtp_C: " + c);
					DSJUtils.logln("   asf_rtp_OBJ_ID: " + objId);
					DSJUtils.logln("   asf_rtp_DPT: " + dpt);
					DSJUtils.logln("   asf_rtp_PT: " + pt);
					if(f != 0) {
					DSJUtils.logln("   asf_rtp_OIO: " + oio);
					DSJUtils.logln("   asf_rtp_OS: " + os);
					}
				}
				break;
			case 17:
				return getStreamBitrate(stream, param);
		}
		return -1;
	}

	public final long parseLong(int header, byte[] stream, int start, int end, int param) {
		long l = -1, i = 0;
		switch(header) {
			case 12: // file properties
				// Offsets are bit positions from the object start. 320 is byte 40, past the
				// 24-byte object header and a 16-byte GUID. The six 64-bit fields then follow at
				// bytes 48, 56, 64, 72 and 80.
				if(matchesGuid(stream, filePropertiesGuid)) {
					i = DSJUtils.getBits64_LE(stream, 320, 64);
					if(param == 7120) return i;
					l = DSJUtils.getBits64_LE(stream, 384, 64);
					if(param == 7121) return l;
					l = DSJUtils.getBits64_LE(stream, 448, 64);
					if(param == 7122) return l;
					l = DSJUtils.getBits64_LE(stream, 512, 64);
					if(param == 7123) return l;
					l = DSJUtils.getBits64_LE(stream, 576, 64);
					if(param == 7124) return l;
					l = DSJUtils.getBits64_LE(stream, 640, 64);
					if(param == 7125) return l;
					// Bits 711 and 710 both lie in byte 88, the first byte of the little-endian
					// flags field.
					l = getBits2(stream, 711, 1);
					if(param == 7126) return l;
					l = getBits2(stream, 710, 1);
					if(param == 7127) return l;
					l = DSJUtils.getBits_LE(stream, 736, 32);
					if(param == 7128) return l;
					l = DSJUtils.getBits_LE(stream, 768, 32);
					if(param == 7129) return l;
					l = DSJUtils.getBits_LE(stream, 800, 32);
					if(param == 7130) return l;
					// Logging re-reads each field because l was overwritten by the chain of
					// single-field returns above.
					if(param < 0) {
						DSJUtils.logln("ASF_File_Properties header:");
						DSJUtils.logln("   asf_file size: " + i);
						l = DSJUtils.getBits64_LE(stream, 384, 64);
						DSJUtils.logln("   asf_creation date: " + l);
						l = DSJUtils.getBits64_LE(stream, 448, 64);
						DSJUtils.logln("   asf_packet count: " + l);
						l = DSJUtils.getBits64_LE(stream, 512, 64);
						DSJUtils.logln("   asf_play duration: " + l);
						l = DSJUtils.getBits64_LE(stream, 576, 64);
						DSJUtils.logln("   asf_send duration: " + l);
						l = DSJUtils.getBits64_LE(stream, 640, 64);
						DSJUtils.logln("   asf_preroll: " + l);
						l = getBits2(stream, 711, 1);
						DSJUtils.logln("   asf_broadcast: " + l);
						l = getBits2(stream, 710, 1);
						DSJUtils.logln("   asf_seekable: " + l);
						l = DSJUtils.getBits_LE(stream, 736, 32);
						DSJUtils.logln("   asf_minPacketSize: " + l);
						l = DSJUtils.getBits_LE(stream, 768, 32);
						DSJUtils.logln("   asf_maxPacketSize: " + l);
						l = DSJUtils.getBits_LE(stream, 800, 32);
						DSJUtils.logln("   asf_maxBitrate: " + l);
					}
				}
				break;
			case 15:
				return getStreamProperties(stream, param);
			case 16: // extended stream properties
				// The fields start at byte 24: two 64-bit times, then seven 32-bit values at bytes
				// 40 to 64, and four flag bits in byte 68. The 16-bit fields at bytes 72 to 86 end
				// at byte 88, the table minimum for id 16.
				if(matchesGuid(stream, extendedStreamPropertiesGuid)) {
					l = DSJUtils.getBits64_LE(stream, 192, 64);
					if(param == 7160) return l;
					l = DSJUtils.getBits64_LE(stream, 256, 64);
					if(param == 7161) return l;
					l = DSJUtils.getBits_LE(stream, 320, 32);
					if(param == 7162) return l;
					l = DSJUtils.getBits_LE(stream, 352, 32);
					if(param == 7163) return l;
					l = DSJUtils.getBits_LE(stream, 384, 32);
					if(param == 7164) return l;
					l = DSJUtils.getBits_LE(stream, 416, 32);
					if(param == 7165) return l;
					l = DSJUtils.getBits_LE(stream, 448, 32);
					if(param == 7166) return l;
					l = DSJUtils.getBits_LE(stream, 480, 32);
					if(param == 7167) return l;
					l = DSJUtils.getBits_LE(stream, 512, 32);
					if(param == 7168) return l;
					i = getBits2(stream, 551, 1);
					if(param == 7169) return i;
					i = getBits2(stream, 550, 1);
					if(param == 7170) return i;
					i = getBits2(stream, 549, 1);
					if(param == 7171) return i;
					i = getBits2(stream, 548, 1);
					if(param == 7172) return i;
					// These 16-bit little-endian fields are read in stream order and then
					// byte-swapped by endianFlip16.
					l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 576, 16));
					if(param == 7173) return l;
					l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 592, 16));
					if(param == 7174) return l;
					l = DSJUtils.getBits64_LE(stream, 608, 64);
					if(param == 7175) return l;
					l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 672, 16));
					if(param == 7176) return l;
					l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 688, 16));
					if(param == 7177) return l;
					if(param < 0) {
						DSJUtils.logln("ASF_Ext_Stream_Properties header:");
						l = DSJUtils.getBits64_LE(stream, 192, 64); // start
						DSJUtils.logln("   asf_startTime: " + l);
						l = DSJUtils.getBits64_LE(stream, 256, 64); // end
						DSJUtils.logln("   asf_endTime: " + l);
						l = DSJUtils.getBits_LE(stream, 320, 32); // bitrate
						DSJUtils.logln("   asf_bitRate: " + l);
						l = DSJUtils.getBits_LE(stream, 352, 32); // bufsize
						DSJUtils.logln("   asf_bufferSize: " + l);
						l = DSJUtils.getBits_LE(stream, 384, 32); // initialBufFullness
						DSJUtils.logln("   asf_initialBufferFullness: " + l);
						l = DSJUtils.getBits_LE(stream, 416, 32); // altDataBitrate
						DSJUtils.logln("   asf_altDataBitrate: " + l);
						l = DSJUtils.getBits_LE(stream, 448, 32); // altBufSize
						DSJUtils.logln("   asf_altBufferSize: " + l);
						l = DSJUtils.getBits_LE(stream, 480, 32); // altFullness
						DSJUtils.logln("   asf_altInitialBufferFullness: " + l);
						l = DSJUtils.getBits_LE(stream, 512, 32); // maxObjectSize
						DSJUtils.logln("   asf_maxObjectSize: " + l);
						i = getBits2(stream, 551, 1);    // reliable
						DSJUtils.logln("   asf_reliable: " + i);
						i = getBits2(stream, 550, 1);      // seekable
						DSJUtils.logln("   asf_seekable: " + i);
						i = getBits2(stream, 549, 1);    // nocleanPoints
						DSJUtils.logln("   asf_noCleanpoints: " + i);
						i = getBits2(stream, 548, 1);    // resendLiveCleanpoints
						DSJUtils.logln("   asf_resendLiveCleanpoints: " + i);
						l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 576, 16)); // streamNr
						DSJUtils.logln("   asf_streamNumber: " + l);
						l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 592, 16)); // streamLang
						DSJUtils.logln("   asf_streamLang: " + l);
						l = DSJUtils.getBits64_LE(stream, 608, 64);          // frame time
						DSJUtils.logln("   asf_frameTime: " + l);
						l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 672, 16)); // streamNameCount
						DSJUtils.logln("   asf_streamNameCount: " + l);
						l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, 688, 16)); // payload sys count
						DSJUtils.logln("   asf_payloadExtSysCount: " + l);
					}
				}
				break;
			default:
				break;
		}
		return -1;
	}

	public final String parseString(int header, byte[] stream, int start, int end, int param) {
		int l, k;
		switch(header) {
			case 13: // content description
				if(matchesGuid(stream, contentDescriptionGuid)) {
					// the five field lengths follow the object header, the strings start at byte 34
					k = 34;
					// Each length is a byte count. The bytes are decoded with the platform default
					// charset, re-encoded, and filtered. For UTF-16LE ASCII text the zero high
					// bytes drop out, so 41 00 42 00 becomes "AB".
					l = DSJUtils.endianFlip16(getBits2(stream, 192, 16));
					String title = bytesToPrintableString(new String(stream, k, l).getBytes());
					if(param == 7140) return title;
					// The five strings lie back to back, so each one starts where the previous
					// length ends.
					k += l;
					l = DSJUtils.endianFlip16(getBits2(stream, 208, 16));
					String author = bytesToPrintableString(new String(stream, k, l).getBytes());
					if(param == 7141) return author;
					k += l;
					l = DSJUtils.endianFlip16(getBits2(stream, 224, 16));
					String copyright = bytesToPrintableString(new String(stream, k, l).getBytes());
					if(param == 7142) return copyright;
					k += l;
					l = DSJUtils.endianFlip16(getBits2(stream, 240, 16));
					String description = bytesToPrintableString(new String(stream, k, l).getBytes());
					if(param == 7143) return description;
					k += l;
					l = DSJUtils.endianFlip16(getBits2(stream, 256, 16));
					String rating = bytesToPrintableString(new String(stream, k, l).getBytes());
					if(param == 7144) return rating;
					if(param < 0) {
						DSJUtils.logln("ASF_Content description header:");
						DSJUtils.logln("   asf_title: " + title);
						DSJUtils.logln("   asf_author: " + author);
						DSJUtils.logln("   asf_copyright: " + copyright);
						DSJUtils.logln("   asf_description: " + description);
						DSJUtils.logln("   asf_rating: " + rating);
					}
				}
				break;
			case 14:
				return getExtendedContentDescription(stream, param);
			case 18:
				return getCodecList(stream, param);
		}
		return null;
	}

	/**
	 * A non-negative id first cuts out that object with getHeader; a negative id treats the stream
	 * as the object itself. The result is a fresh copy of the selected payload.
	 */
	public final byte[] getArrayField(int id, byte[] stream, int field) {
		byte[] b;
		int s = 0, start = 0;
		if(id >= 0) b = getHeader(id, stream);
		else b = stream;
		if(b == null) return null;
		switch(field) {
			case 7200: // codec list data
				// The length is read from byte 42 and the data copied from byte 46.
				s = DSJUtils.getBits_LE(b, 336, 32);
				start = 46;
				break;
			case 7201: // type specific data of a stream properties object
				// Type-specific data starts at byte 78, the fixed size of a stream properties
				// object.
				s = (int)getStreamProperties(b, 7153);
				start = 78;
				break;
			case 7202: // error correction data of a stream properties object
				s = (int)getStreamProperties(b, 7154);
				start = 78 + (int)getStreamProperties(b, 7153);
				break;
		}
		// A GUID mismatch in getStreamProperties gives -1 and so null. An unknown field leaves s =
		// 0 and start = 0, which returns an empty array.
		if(s < 0 || start < 0 || s > b.length - start) return null;
		stream = b;
		b = new byte[s];
		System.arraycopy(stream, start, b, 0, b.length);
		return b;
	}

	/**
	 * Converts only the first dash-separated group, reversing the byte order to match how it is
	 * stored. Example: "12345678-..." gives {0x78, 0x56, 0x34, 0x12}.
	 */
	private static byte[] hexToBytes(String guidString, boolean dels) {
		String s = guidString.substring(0, guidString.indexOf("-"));
		byte[] b = new byte[s.length()/2];
		for(int i = b.length - 1; i >= 0; i--) {
			b[b.length - 1 - i] = (byte)Integer.parseInt(s.substring(i << 1, (i << 1) + 2), 16);
		}
		return b;
	}

	/**
	 * Compares four bytes at offset 0 only, so the stream must begin with the object, and it must
	 * be at least four bytes long.
	 */
	private boolean matchesGuid(byte[] stream, String guidString) {
		byte[] b = hexToBytes(guidString, true);
		for(int i = 0; i < b.length; i++) {
			if(b[i] != stream[i]) return false;
		}
		return true;
	}

	/**
	 * Returns the field picked by codes 7150 to 7156, or -1 on a GUID mismatch, an unmatched code,
	 * or logging. The stream type is an index into streamTypeGuids. If no known prefix matches, it
	 * is the first 64 bits of the GUID at byte 24.
	 */
	private long getStreamProperties(byte[] stream, int field) {
		long guid;
		int start;
		if(!matchesGuid(stream,  streamPropertiesGuid)) return -1;
		start = 192;
		guid = DSJUtils.getBits64_LE(stream, start, 64);
		for(int k = 0; k < streamTypeGuids.length; k++)  {
			byte[] b = hexToBytes(streamTypeGuids[k], true);
			// The prefix is tried at bytes 24 to 27, so a match shifted by up to three bytes still
			// counts.
			for(int c = 24; c < 28; c++) {
				if(stream[c] == b[0] && stream[c + 1] == b[1] && stream[c + 2] == b[2] && stream[c + 3] == b[3]) {
					guid = k;
					// Pushing k past the end leaves the outer loop after the first match.
					k += streamTypeGuids.length;
					break;
				}
			}
		}
		long streamType = guid;
		if(field == 7150) return streamType;
		// Moves past the type GUID to byte 40; only the first 64 bits of that GUID are returned
		// for 7151.
		start += 128;
		guid = DSJUtils.getBits64_LE(stream, start, 64);
		if(field == 7151) return guid;
		start += 128;
		long timeOffset = DSJUtils.getBits64_LE(stream, start, 64);
		if(field == 7152) return timeOffset;
		start += 64;
		long typeSpecificLength = DSJUtils.getBits_LE(stream, start, 32);
		if(field == 7153) return typeSpecificLength;
		start += 32;
		long errCorrectLength = DSJUtils.getBits_LE(stream, start, 32);
		if(field == 7154) return errCorrectLength;
		start += 32;
		// The flags word at byte 72 holds the stream number in its low 7 bits and the encryption
		// flag in bit 15. Example: 0x8002 gives num 2 and enc 1.
		guid = DSJUtils.endianFlip16(DSJUtils.getBits(stream, start, 16));
		int num = ((int)guid) & 127;
		int enc = (int)((guid >> 15));
		if(field == 7155) return num;
		if(field == 7156) return enc;
		if(field < 0) {
			DSJUtils.logln("ASF_Stream_Properties header:");
			DSJUtils.logln("   asf_streamType: " + (streamType >= 0 && streamType < streamTypeGuids.length ? streamTypeGuids[(int)streamType] : String.valueOf(streamType)));
			DSJUtils.logln("   asf_timeOffset: " + timeOffset);
			DSJUtils.logln("   asf_typeSpecificDataLength: " + typeSpecificLength);
			DSJUtils.logln("   asf_errCorrectDataLength: " + errCorrectLength);
			DSJUtils.logln("   asf_streamNumber: " + num);
			DSJUtils.logln("   asf_encryptedContent: " + enc);
		}
		return -1;
	}

	/**
	 * Walks the descriptors with bit cursor k, appending "name;type;value;" for each. A field of 0
	 * or more returns only that descriptor's triple. Otherwise, including a field past the count,
	 * it returns them all, and a negative field also logs them.
	 */
	private String getExtendedContentDescription(byte[] stream, int field) {
		int l, k;
		String s;
		if(!matchesGuid(stream,  extendedContentDescriptionGuid)) return null;
		k = 192;
		StringBuffer sb = new StringBuffer();
		l = DSJUtils.endianFlip16(DSJUtils.getBits(stream, k, 16));
		k += 16;
		for(int j = 0; j < l; j++) {
			// Clearing here drops earlier triples, so the early return below yields only
			// descriptor j.
			if(field == j) sb.setLength(0);
			int nameLength = DSJUtils.endianFlip16(DSJUtils.getBits(stream, k, 16));
			k += 16;
			// k only ever advances by multiples of 8, so k/8 is the exact byte where the name
			// starts.
			int q = k/8;
			s = bytesToPrintableString(new String(stream, q, nameLength).getBytes());
			sb.append(s + ";");
			k += nameLength << 3;
			int valueType = DSJUtils.endianFlip16(DSJUtils.getBits(stream, k, 16));
			sb.append(String.valueOf(valueType) + ";");
			k += 16;
			int i = DSJUtils.endianFlip16(DSJUtils.getBits(stream, k, 16));
			k += 16;
			int z = k / 8;
			// Types 2 and 3 both read a 32-bit value. An unknown type appends no value, but k
			// still skips its length.
			switch(valueType) {
			case 0: // string
				s = bytesToPrintableString(new String(stream, z, i).getBytes());
				sb.append(s + ";");
				break;
			case 1: // byte[]
				s = new String(stream, z, i);
				sb.append(s + ";");
				break;
			case 2: // bool
			case 3: // DWORD
				int dword = DSJUtils.getBits_LE(stream, k, 32);
				sb.append(String.valueOf(dword) + ";");
				break;
			case 4: // QWORD
				long m = DSJUtils.getBits64_LE(stream, k, 64);
				sb.append(String.valueOf(m) + ";");
				break;
			case 5: // WORD
				int word = DSJUtils.getBits_LE(stream, k, 16);
				sb.append(String.valueOf(word) + ";");
				break;
			}
			k += i << 3;
			if(field == j) return sb.toString();
		}

		if(field < 0) {
			DSJUtils.logln("ASF_Extended_Content_description header:");
			String[] sa = sb.toString().split(";");
			for(int i = 0; i < sa.length; i++) {
				DSJUtils.log("   " + sa[i]);
				// Splitting on ';' regroups the flat list into lines of three, which holds only
				// while no name or value contains ';'.
				if(((i + 1) % 3) == 0) DSJUtils.logln("");
			}
		}
		return sb.toString();
	}

    /**
     * Drops each byte below 0x20. Because Java bytes are signed, this also removes 0x80 to 0xFF,
     * so the result holds only characters 0x20 to 0x7F.
     */
    private static String bytesToPrintableString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < b.length; i++) {
            if(b[i] < 0x20) continue;
            sb.append((char)b[i]);
        }
        return sb.toString();
    }

    private int getStreamBitrate(byte[] stream, int streamNum) {
    	if(!matchesGuid(stream,  streamBitratePropertiesGuid)) return -1;
    	int bitRate = 0;
    	int sNum = 0;
    	int start = 192;
    	// Records follow the 16-bit count at byte 24. Each takes six bytes: 16-bit flags whose low
    	// 7 bits are the stream number, then a 32-bit average bitrate.
    	int k = DSJUtils.getBits_LE(stream, start, 16); // record count
    	start += 16;
        for(int i = 0; i < k; i++) {
        	sNum = DSJUtils.getBits_LE(stream, start, 16) & 0x7F;
        	start += 16;
        	bitRate = DSJUtils.getBits_LE(stream, start, 32);
        	start += 32;
            // Returns the first record whose stream number matches. A negative streamNum logs
            // every record and ends at -1.
            if(sNum == streamNum) {
            	return bitRate;
            }
            if(streamNum < 0) {
            	DSJUtils.logln("ASF_Stream_Bitrate_Properties header:");
            	DSJUtils.logln("   stream: " + sNum + ", av. bitrate: " + bitRate);
            }
        }
		return -1;
    }

    /**
     * Returns "name;description;info" for the first entry whose 16-bit type equals infoRequest. A
     * negative request logs every entry; otherwise it returns null.
     */
    private String getCodecList(byte[] stream, int infoRequest) {
    	if(!matchesGuid(stream,  codecListGuid)) return null;
    	int codec = 0;
    	int startPos = 320;
    	int c = DSJUtils.getBits_LE(stream, startPos, 32); // codecCount
    	// startPos is a bit cursor over the length fields and startChar a byte cursor over the
    	// text. At each entry start, startChar is four bytes past startPos/8: the type at 44, its
    	// name length at 46, the name at 48.
    	int startChar = 48;
    	int k;
    	startPos += 32;
    	String s;
    	StringBuffer sb = new StringBuffer();
    	if(infoRequest < 0) {
        	DSJUtils.logln("ASF_Codec_List_object header:");
    	}
    	for(int i = 0; i < c; i++) {
    		sb.setLength(0);
            codec = DSJUtils.getBits_LE(stream, startPos, 16); // codec
            startPos += 16;

            try {
	            // Name and description lengths count 16-bit characters and are doubled into bytes.
	            // The info length at 649 is already in bytes.
	            k = 2 * DSJUtils.getBits_LE(stream, startPos, 16); // codecNameLen
	            s = new String(stream, startChar, k);
	    		s = bytesToPrintableString(s.getBytes());
	    		sb.append(s + ";");
	    		startPos += (k + 2) << 3;
	    		startChar += k + 2;
	            k = 2 * DSJUtils.getBits_LE(stream, startPos, 16); // codecEntryLen
	            s = new String(stream, startChar, k);
	    		s = bytesToPrintableString(s.getBytes());
	    		sb.append(s + ";");
	    		startPos += (k + 2) << 3;
	    		startChar += k + 2;
	            k = DSJUtils.getBits_LE(stream, startPos, 16); // codecInfolen
	            s = new String(stream, startChar, k);
	    		s = bytesToPrintableString(s.getBytes());
	    		sb.append(s);
	    		startChar += (k + 2);
	    		startPos += (k + 2) << 3;
	    		// These two extra bytes step over the next entry's type and name-length fields,
	    		// restoring the four-byte gap between the cursors.
	    		startChar += 2;
            } catch(Exception e) {
            }

            if(codec == infoRequest) return sb.toString();
            if(infoRequest < 0) DSJUtils.logln("   type " + codec + ": " + sb.toString());
    	}
    	return null;
    }
}
