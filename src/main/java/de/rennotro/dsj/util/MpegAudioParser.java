/*
 * Finds and decodes MPEG audio frame headers. Both scans look for 0xFF followed by a byte other
 * than 0xFF whose high nibble is 0xF, reject bitrate index 15, and accept a candidate only when
 * dissectMpegAudioHeader gives a frame size of 24..1441 bytes. getHeader type 30 also needs a
 * matching header one frame ahead, or else repeated matches tracked in previousHeader and
 * repeatCount across calls; type 31 skips that check. Type 32 turns a found header into a 12-byte
 * little-endian descriptor.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Mpeg audio header parser
 *
 */
final class MpegAudioParser extends BitstreamParser {
	
	/**
	 * Indexed by the 2-bit sample rate field; getSampleRate halves these for version 2 and
	 * quarters them for 0x19.
	 */
	private static final int[] sampleRates = {44100, 48000, 32000, 22050};
	/**
	 * Maps the 2-bit version field to the values that getBitrate and getSampleRate switch on.
	 */
	private static final int[] mpegVersions = {0x19, 0, 2, 1};
	private static final int[] layers = {0, 3, 2, 1};
	/**
	 * Rates in kbps indexed by the 4-bit bitrate index; index 15 is -1, and both scans reject it
	 * before any lookup.
	 */
	private int[] bitratesMpeg1Layer1 = new int[]{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1};
	private int[] bitratesMpeg1Layer2 = new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, -1};
	private int[] bitratesMpeg1Layer3 = new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1};
	private int[] bitratesMpeg2Layer1 = new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, -1};
	private int[] bitratesMpeg2Layer3 = new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1};
	
	/* constructor */
	MpegAudioParser() {
		type = 3;
	}
	
	public final int getNextHeaderStart(int type, byte[] data, int offset, int length) {
		
		// Only types 30 and 31 can match; any other type runs through the range and returns -1.
		for(int i = offset; i < length - 6; i++) {
			switch(type) {
				case 30:
				case 31:		
					if(((int)data[i] & 0xFF) == 0xFF && ((int)data[i + 1] & 0xFF) != 0xFF) {
						if(((int)data[i + 1] & 0xFF) >> 4 == 0xF) {
							int bitrateIndex = ((int)data[i + 2] & 0xFF) >> 4;
							if(bitrateIndex < 0xF) {
								// The length 6 is not used by parseInt; the frame size comes from
								// the four bytes at i.
								int frameSize = parseInt(30, data, i, 6, 3011);
								if(frameSize >= 24 && frameSize <= 1441) {
									return i;		
								}
							}
						}
					}
					break;
			}
		}
		
		return -1;
	}
	
	public final byte[] getHeader(int type, byte[] data) {
		return getHeader(type, data, 0, data.length);
	}
	
	public final byte[] getHeader(int type, byte[] data, int offset) {
		return getHeader(type, data, offset, data.length);
	}
	
	public final byte[] getHeader(int type, byte[] data, int offset, int length) {
		
		// A length below offset is taken as relative: offset 100 with length 50 becomes end index
		// 150.
		if(length < offset) length += offset;
		
		switch(type) {
			case 30:
			case 31:
				iteration:
				for(int i = offset; i < length - 6; i++) {
					if(((int)data[i] & 0xFF) == 0xFF && ((int)data[i + 1] & 0xFF) != 0xFF) {
						if(((int)data[i + 1] & 0xFF) >> 4 == 0xF) {
							int bitrateIndex = ((int)data[i + 2] & 0xFF) >> 4;
							if(bitrateIndex < 0xF) {
								int frameSize = parseInt(30, data, i, 6, 3011);
								if(frameSize >= 24 && frameSize <= 1441) {
									
									/* check if next start code is also at right position */
									boolean startCodeAhead = false;
									
									// The byte frameSize further on must also start a sync word,
									// with bytes 2 and 3 equal to this header's.
									if(frameSize > 0 && ((i + frameSize < length - 4) && (data[i + frameSize] & 0xFF) == 0xFF && 
									   ((int)data[i + frameSize + 1] & 0xFF) != 0xFF && (data[i + frameSize + 1] & 0xF0) == 0xF0 &&
									   data[i + 2] == data[i + frameSize + 2] && data[i + 3] == data[i + frameSize + 3])) {

										startCodeAhead = true;
									}
									
									/* save header data */
									byte[] hdr = new byte[4];
									System.arraycopy(data, i, hdr, 0, 4);
									
									/* if we checked if there is a start code at appropriate position and found nothing, save header and check next time */
									if(!startCodeAhead && type != 31) {
										// On first use the zero-filled array cannot match, since a
										// real header starts with 0xFF, so the first candidate is
										// stored and skipped.
										if(previousHeader == null) previousHeader = new byte[hdr.length];
										
										boolean found = true;
										
										for(int j = 0; j < 3; j++) {	
											if(previousHeader[j] != hdr[j]) {
												previousHeader = hdr;
												found = false;
												break;	
											}
										}
										
										/* have header x times now? */
										if(found) {
											// Without lookahead, a header is accepted only on a
											// match seen while repeatCount is already 3. At counts
											// 0, 1 and 2 the candidate is skipped, and a mismatch
											// replaces previousHeader without resetting the count.
											if(repeatCount++ >= 3)  {
												repeatCount = 0;
												previousHeader = null;
											} else {
												/* doesn't look like proper header -> restart */
												continue iteration;
											}
										} else {
											continue iteration;
										}
									} 
									
									return hdr;
								}
							}
						}
					}
				}
				break;
			case 32: {
				// Uses type 31 so that neither lookahead nor repetition is required.
				byte[] mpgEs = getHeader(31, data, offset, length);
				if(mpgEs == null) return null;	
				
				byte[] aes3 = new byte[12];
				
				/* value depending on layer */
				int layer = parseInt(30, mpgEs, 3001);
				// Layers 1, 2 and 3 write 4, 2 and 1 into the short at byte 0; any other layer
				// leaves zeros.
				switch(layer) {
					case 1: 
						DSJUtils.writeShort_LE((short)4, aes3, 0);
						break;
					case 2:
						DSJUtils.writeShort_LE((short)2, aes3, 0);
						break;
					case 3:
						DSJUtils.writeShort_LE((short)1, aes3, 0);
						break;
				}
				
				/* bitrate, result not used */
				parseInt(30, mpgEs, 3004);
				
				/* channel mode */
				int channels = parseInt(30, mpgEs, 3008);
				
				// Channel mode goes into the short at byte 6 (stereo or joint 1, two channels 4,
				// mono 8); the other bytes stay zero.
				switch(channels) {
					case 0:/* stereo */
					case 1:/* joint stereo */
						DSJUtils.writeShort_LE((short)1, aes3, 6);
						break;
					case 2:/* two chan */
						DSJUtils.writeShort_LE((short)4, aes3, 6);
						break;
					case 3:/* mono */
						DSJUtils.writeShort_LE((short)8, aes3, 6);
						break;
				}
				
				return aes3;
			}
		}
		
		return null;
	}
	
	/**
	 * previousHeader and repeatCount persist across getHeader calls on this instance.
	 */
	private byte[] previousHeader;
	private int repeatCount = 0;
	
	public final int parseInt(int streamType, byte[] data, int offset, int length, int wanted) {
		switch(streamType) {
			case 30:
				return dissectMpegAudioHeader(data, offset, wanted);
		}
		
		return -1;
	}
	
	/**
	 * Each wanted id returns as soon as its field is decoded. 3011 returns the frame size, any
	 * other positive id returns -1, and zero or negative logs the whole header.
	 */
	private int dissectMpegAudioHeader(byte[] data, int offset, int wanted) {
		
		// The shift sign-extends, but the mask keeps two bits, so the index is 0..3.
		int version = mpegVersions[(data[offset + 1] >> 3) & 0x3];
		if(wanted == 3000) return version;
			
		int layer = layers[(data[offset + 1] >> 1) & 0x3];
		if(wanted == 3001) return layer;
		
		int crc = data[offset + 1] & 0x1;
		
		int bitrateIndex = ((int)data[offset + 2] & 0xFF) >> 4;
		if(wanted == 3005) return bitrateIndex;
		if(wanted == 3004) return getBitrate(version, layer, bitrateIndex);
		
		int samplerateIndex = (data[offset + 2] >> 2) & 0x3;
		if(wanted == 3007) return samplerateIndex;
		if(wanted == 3006) return getSampleRate(samplerateIndex, version);
		
		int pad = (data[offset + 2] & 0x2) >> 1;
		if(wanted == 3010) return pad;
		
		int channelmode = (data[offset + 3] >> 6) & 0x3;
		if(wanted == 3008) return channelmode;
		// 3009 gives the channel count: 1 only for mode 3, otherwise 2.
		if(wanted == 3009) return (channelmode <= 2) ? 2 : 1;
		
		int stereomodeExtension = (data[offset + 3] >> 4) & 0x3;
		if(wanted == 3012) return stereomodeExtension;
		
		int copyright = (data[offset + 3] >> 3) & 0x1;
		if(wanted == 3013) return copyright;
		
		int original = (data[offset + 3] >> 2) & 0x1;
		if(wanted == 3014) return original;
		
		int emphasis = data[offset + 3] & 0x3;
		if(wanted == 3015) return emphasis;
		
		int frameSize = 0;

		switch(layer) {
			case 1:
				// For example 384 kbps at 48000 Hz with no padding gives (int)(12 * 384000 /
				// 48000) = 96, shifted left by 2 to 384 bytes.
				frameSize = (int) (12 * (getBitrate(version, layer, bitrateIndex) * 1000F) / getSampleRate(samplerateIndex, version) + pad) << 2;
				break;
			case 2:
			case 3:
				// For example 128 kbps at 44100 Hz with no padding gives (int)417.96 = 417 bytes,
				// and 320 kbps at 32000 Hz with padding gives 1441, the scans' upper bound.
				frameSize = (int) (144 * (getBitrate(version, layer, bitrateIndex) * 1000F) / getSampleRate(samplerateIndex, version) + pad);
				break;	
		}
		
		if(wanted == 3011) return frameSize;
		if(wanted > 0) return -1;
		
		
		DSJUtils.dump("MPA:", data, offset, 4);
		DSJUtils.logln("   version: " + version);
		DSJUtils.logln("   layer: " + layer);
		DSJUtils.logln("   crc: " + crc);
		DSJUtils.logln("   bitrateIndex: " + bitrateIndex);
		DSJUtils.logln("   bitrate: " + getBitrate(version, layer, bitrateIndex) + "kbps");
		DSJUtils.logln("   samplerateIndex: " + samplerateIndex);
		DSJUtils.logln("   samplerate: " + getSampleRate(samplerateIndex, version));
		DSJUtils.logln("   pad: " + pad);
		DSJUtils.logln("   channelmode " + channelmode);
		DSJUtils.logln("   stereomode Ext " + ((data[offset + 3] >> 4) & 0x3));
		DSJUtils.logln("   copyright " + copyright);
		DSJUtils.logln("   original " + original);
		DSJUtils.logln("   emphasis " + (data[offset + 3] & 0x3));
		DSJUtils.logln("   framesize " + frameSize + "\n");
		return -1;
	}
	
	/**
	 * Version 1 has one table per layer, and version 2 uses the layer 1 table or else the shared
	 * layer 3 table. Other versions, and layer 0 under version 1, give 0, which makes the frame
	 * size 0 and fails the 24-byte lower bound.
	 */
	private int getBitrate(int version, int layer, int index) {
		switch(version) {
			case 1:
				if(layer == 1) return bitratesMpeg1Layer1[index];
				if(layer == 2) return bitratesMpeg1Layer2[index];
				if(layer == 3) return bitratesMpeg1Layer3[index];
				break;
			case 2:
				if(layer == 1) return bitratesMpeg2Layer1[index];
				return bitratesMpeg2Layer3[index];
		}
		
		return 0;
	}
	
	private static int getSampleRate(int idx, int version) {
		if(version == 1) return sampleRates[idx];
		if(version == 2) return sampleRates[idx] / 2;
		if(version == 0x19) return sampleRates[idx] / 4;
		return -1;	
	}
}
