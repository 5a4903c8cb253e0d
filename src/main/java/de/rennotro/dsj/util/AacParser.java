/*
 * Reads AAC headers from byte arrays in three layouts chosen by a kind code: 1 returns the buffer
 * unchanged, 2 and 3 scan for a sync word, and 3 also requires the full ADTS sync and layer 0.
 * parseInt decodes kind 1 (a 16-bit length), kind 2 (AudioSpecificConfig) or kind 3 (ADTS) fields
 * at bit positions, stops at the field the code asks for, and logs all fields for negative codes.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

// ---------- AAC ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
final class AacParser extends BitstreamParser {
	
	//order of sample rates must match indices
	private final static int[] AAC_SAMPLING_RATES = { 
				96000, 88200, 64000, 
				48000, 44100, 32000,
				24000, 22050, 16000,
				12000, 11025, 8000,
				7350, 0, 0,
				0}; //index 15: escape code, explicit sample rate (24 bit field)
	
	//order of profile names must match indices
	private final static String[] AAC_PROFILES = {
				"Main profile", "Low Complexity profile (LC)", "Scalable Sample Rate profile (SSR)"
				,"(reserved)", "AAC_MAIN", "AAC_LC", "AAC_SSR", "AAC_LTP"
				};

	AacParser() {
		super();
		type = 5;
	}


	
	public final byte[] getHeader(int kind, byte[] bsAux) {
		return getHeader(kind, bsAux, 0, bsAux.length);
	}

	public final byte[] getHeader(int kind, byte[] bsAux, int off, int len) {
		byte[] b = null;
		switch (kind) {
			case 1:
				return bsAux;
			case 2:
			case 3:
				// Indices start at off and stay below len - 6, so len acts as an end index, not a
				// count.
				for(int i = off; i < len - 6; i++) {
					// A candidate is 0xFF followed by a byte in 0xE0..0xFE, and kind 3 also needs
					// parseInt to return layer 0. Example: FF F1 passes both kinds, while FF E1
					// passes only kind 2, because its 12 bits are FFE and parseInt gives -1.
					if((bsAux[i] & 0xFF) == 0xFF && ((bsAux[i + 1] & 0xFF) != 0xFF) &&  (bsAux[i + 1] & 0xFF) >> 5 == 7
							&& (kind != 3 || (parseInt(kind, bsAux, i, 12, 5212) == 0))) {
						// Copies 6 or 12 bytes, clipped at the array end so that a short tail
						// stays zero; b stays null when nothing matches.
						b = new byte[kind == 3 ? 12 : 6]; 
						System.arraycopy(bsAux, i, b, 0, Math.min(b.length, bsAux.length - i));
						break;
					}
				}
		}
		return b;
	}
	
	/**
	 * Kinds 2 and 3 turn offset from a byte index into a bit position, while kind 1 hands it to
	 * getBits unshifted.
	 */
	public final int parseInt(int hKind, byte[] bsAux, int offset, int size, int fKind) {
		switch (hKind) {
			case 1:
				if(fKind == 5100) return getBits(bsAux, offset, 16);
				if(fKind < 0) DSJUtils.log("   AU Headers length: " + DSJUtils.getBits(bsAux, 0, 16));
				return -1;
				
			case 2: {
				int pos = offset << 3;
				// Example: bytes 12 10 give bits 00010 0100 0010, so object type 2, rate index 4
				// (44100) and channel configuration 2.
				int audioObjectType = getBits(bsAux, pos, 5);
				if(fKind == 5200) return audioObjectType;
				
				pos += 5;
				int sampleRateIndex = getBits(bsAux, pos, 4);
				if(fKind == 5201) return sampleRateIndex;
				// Index 15 skips the table and falls through to the explicit 24-bit rate; indices
				// 13 and 14 return 0 from the table.
				if(sampleRateIndex != 15 && fKind == 5202) return AAC_SAMPLING_RATES[sampleRateIndex];
				
				pos += 4;
				int explicitSampleRate = -1;
				if(sampleRateIndex == 15) {
					explicitSampleRate = getBits(bsAux, pos, 24);
					if(fKind == 5202) return explicitSampleRate;
					pos += 24;
				}
				int channelConfig = getBits(bsAux, pos, 4);
				if(fKind == 5203) return channelConfig;
				
				if(fKind > 0) return -1;
				DSJUtils.logln("AAC_AudioSpecificConfig:");
				DSJUtils.logln("   audio_object_type: " + audioObjectType);
				DSJUtils.logln("   sample_rate_index: " + sampleRateIndex);
				DSJUtils.logln("   sample_rate: " + (explicitSampleRate < 0 ? AAC_SAMPLING_RATES[sampleRateIndex] : explicitSampleRate));
				DSJUtils.logln("   channel_config: " + channelConfig);
				return -1;
			}
				
			case 3:
				
				int pos = offset << 3;
				// Without the 0xFFF sync every field code yields -1, which getHeader treats as a
				// failed layer check.
				if(getBits(bsAux, pos, 12) != 0xFFF) return -1;
					
				pos += 12;
				int adtsID = getBits(bsAux, pos, 1);
				if(fKind == 5211) return adtsID;
				
				pos++;
				int adtsLayer = getBits(bsAux, pos, 2);
				if(fKind == 5212) return  adtsLayer;
				
				pos += 2;
				int adtsProtectionAbsent = getBits(bsAux, pos, 1);
				if(fKind == 5213) return adtsProtectionAbsent;
				
				pos++;
				int adtsProfile = getBits(bsAux, pos, 2); //see AAC_PROFILES
				if(fKind == 5214) return adtsProfile;
				
				pos += 2;
				int adtsSamplingFreq = getBits(bsAux, pos, 4);
				if(fKind == 5215) return adtsSamplingFreq;
				if(fKind == 5216) return AAC_SAMPLING_RATES[adtsSamplingFreq];
				
				pos += 4;
				pos++; //private bit (reserved)
				
				int adtsChannelConfig = getBits(bsAux, pos, 3);
				if(fKind == 5217) return adtsChannelConfig;
				
				pos += 3;
				
				int adtsOrgCopy = getBits(bsAux, pos, 1);
				pos++;
				int adtsHome = getBits(bsAux, pos, 1);
				pos++;
				
				int adtsEmphasis = -1;
				
				// The two emphasis bits exist only when ID is 0, which moves every later field two
				// bits further on.
				if(adtsID == 0) {
					adtsEmphasis = getBits(bsAux, pos, 2);
					pos += 2;
				}
				int adtsCopyrightIDbit = getBits(bsAux, pos, 1);
				pos++;
				int adtsCopyrightIDstart = getBits(bsAux, pos, 1);
				pos++;
				int adtsFrameLength = getBits(bsAux, pos, 13);
				pos += 13;
				int adtsBufferFullness = getBits(bsAux, pos, 11);
				pos += 11;
				int aacRawDataBlocks = getBits(bsAux, pos, 2);
				pos += 2;
				
				if(adtsProtectionAbsent == 0) {
					getBits(bsAux, pos, 16); //adts_crc_check
					pos += 16;	
				}
				
				// Example: ID 1 without CRC gives 56 bits, 7 bytes, and with CRC 72 bits, 9 bytes;
				// ID 0 without CRC gives 58 bits, which pos / 8 truncates to 7.
				if(fKind == 5220 || fKind == 5230) return pos / 8;
				if(fKind <= 0) {
					DSJUtils.logln("AAC_ADTS:");
					DSJUtils.logln("   ID: " + adtsID);
					DSJUtils.logln("   layer: " + adtsLayer);
					DSJUtils.logln("   protection_absent: " + adtsProtectionAbsent);
					DSJUtils.logln("   profile: " + adtsProfile + " (" + AAC_PROFILES[adtsProfile]  + ")");
					DSJUtils.logln("   sampling_frequency_index: " + adtsSamplingFreq + " (" + AAC_SAMPLING_RATES[adtsSamplingFreq]  + ")");
					DSJUtils.logln("   channel_configuration: " + adtsChannelConfig);
					DSJUtils.logln("   org_copy: " + adtsOrgCopy);
					DSJUtils.logln("   home: " + adtsHome);
					if(adtsID == 0) DSJUtils.logln("   emphasis: " + adtsEmphasis);
					DSJUtils.logln("   copyright_identification_bit: " + adtsCopyrightIDbit);
					DSJUtils.logln("   copyright_identification_start: " + adtsCopyrightIDstart);
					DSJUtils.logln("   aac_frame_length: " + adtsFrameLength);
					DSJUtils.logln("   adts_buffer_fullness: " + adtsBufferFullness);
					DSJUtils.logln("   no_raw_data_blocks_in_frame: " + aacRawDataBlocks);
					DSJUtils.logln("   header length: " + pos + " bits, (" + (pos/8) + " bytes)");
				}
				break;
		}
		
		return -1;
	}
}
