package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/* **************************************
 * AUDIO - ADPCM variants, G.711 variants
 * **************************************/
final class AudioPayloadHandlerH extends RTPHandler {
	private boolean littleEndian = true;
	private int payloadType;
	private DSMediaType format;
	private RTPChannel channel2;

	private boolean ready;
	
	// ADPCM related
	/*
		DVI/IMA - algorithm uses 16 bit signed PCM values and a table of 4-bit codes to ADPCM encode audio samples. 
		For every PCM sample, there is a resultant 4-bit ADPCM nibble. That means there is a 4 to 1 compression ratio.
		DVI / IMA headers store the initial PCM sample value followed the initial index into the step size table.
		----
		bytes:
			0-1: initial predicted value
			2: initial index into step size table
			3: zero
			4-end: 4-bit ADPCM codes
	*/
	
	private int[] indexAdjustTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

	/**
	 * 89 entries; every index into this table is clamped to 0..88.
	 */
	private int[] stepSizeTable = { 7 , 8 , 9 , 10 , 11 , 12 , 13 , 14 , 16 , 17 , 19 , 21 ,
								23 , 25 , 28 , 31 , 34 , 37 , 41 , 45 , 50 , 55 , 60 , 66 ,
								73 , 80 , 88 , 97 , 107 , 118 , 130 , 143 , 157 , 173 , 190 , 209 ,
								230 , 253 , 279 , 307 , 337 , 371 , 408 , 449 , 494 , 544 , 598 , 658 ,
								724 , 796 , 876 , 963 , 1060 , 1166 , 1282 , 1411 , 1552 , 1707 , 1878 , 2066 ,
								2272 , 2499 , 2749 , 3024 , 3327 , 3660 , 4026 , 4428 , 4871 , 5358 , 5894 , 6484 ,
								7132 , 7845 , 8630 , 9493 , 10442 , 11487 , 12635 , 13899 , 15289 , 16818 , 18500 , 20350 ,
								22385 , 24623 , 27086 , 29794 , 32767 };
	
	private byte[] outBuffer;
	
	
	// UL/A-Law related
	private short[] muLawTable, aLawTable;


	AudioPayloadHandlerH(DSMediaType format, RTPChannel channel) {
		this.format = format;
		this.channel2 = channel;
		// Ready when sample rate and channel count are already known.
		ready = (this.format.getSampleRate() != 0 && this.format.getNumChannels() != 0);
	}
	
	
	public boolean prescan(byte[] b, int len) {
		if(format.getSubType() == DSJUtils.subTypeFromFCC("DVI4")) {
				switch(payloadType) {
					case  5: format.setSampleRate(8000); break;
					case  6: format.setSampleRate(16000); break;
					case 16: format.setSampleRate(11025); break;
					case 17: format.setSampleRate(22050); break;
				}
				format.setNumChannels(1);
				// A 4-byte header is followed by two 4-bit codes per byte, each code giving a
				// 2-byte sample. For example, len 164 gives 160 bytes, 320 samples and 640 bytes
				// of output.
				format.setDataSize((len-4)<<2);
			ready = true;
		} else if(format.getSubType() == DSJUtils.subTypeFromFCC("ALAW") || format.getSubType() == DSJUtils.subTypeFromFCC("PCMA")) {
			aLawTable = buildTable(8);
			format.setSampleRate(8000);
			format.setNumChannels(1);
			// Each 8-bit code becomes a 2-byte sample.
			format.setDataSize(len<<1);
			ready = true;
		} else if(format.getSubType() == DSJUtils.subTypeFromFCC("PCMU") || format.getSubType() == DSJUtils.subTypeFromFCC("ULAW")) {
			muLawTable = buildTable(1);
			format.setSampleRate(8000);
			format.setNumChannels(1);
			ready = true;
		}
		if(ready) {
			int subType = format.getSubType();
			byte[] fcc = {(byte) subType, (byte) (subType >> 8), (byte) (subType >> 16), (byte) (subType >>> 24)};
			String fccName = (new String(fcc)).toLowerCase();
			format.setFormatType(fccName.contains("div") || fccName.contains("ulaw") || fccName.contains("linear") || fccName.contains("pcm") ? 0 : fccName.contains("mpeg") ? 2 : -1);
			// Whatever the input codec, the output is 16-bit PCM, clocked at the sample rate.
			format.setSubType(100);
			format.setFormatType(0);
			format.setSampleSize(16);
			channel2.setClockRate(format.getSampleRate());
		}
		return ready;
	}
	
	/* 
	 * The SDP carries the payload type, which selects the codec and,
	 * for DVI4, the sample rate.
	 */
	public void setSDPCodecInfo(String fmtLine) {
		// fmtLine must be just the numeric payload type; anything else makes parseInt throw.
		payloadType = Integer.parseInt(fmtLine);
		DSJUtils.logln(4, "ADPCM, received payload type: " + payloadType);
	}
	
	/*
	 * Decodes the payload to 16 bit PCM and passes it on.
	 */
	public boolean handlePacket(byte[] sample, int samplePos, int samplePacketEnd, int samplePacketIndex, int sampleNumber, int markerBit) {
		// Packets are rejected until prescan has set ready.
		if(!ready) return false;
		int oLen = 0;
		try {
			switch(payloadType) {
				case 0:	case 1:
					// outBuffer is reused and only reallocated when too small, so consumers must
					// use oLen rather than its length.
					if(outBuffer == null || outBuffer.length < 2*(samplePacketEnd-samplePos)) outBuffer = new byte[2*(samplePacketEnd-samplePos)];
					for(int i = 0;  i < samplePacketEnd-samplePos; i++) {
						if(littleEndian) {
							// Masking with 0xff turns the signed byte into a table index from 0 to
							// 255.
							outBuffer[i*2] = (byte) muLawTable[sample[samplePos+i]&0xff];
							outBuffer[i*2+1] = (byte) (muLawTable[sample[samplePos+i]&0xff] >> 8);
						} else {
							outBuffer[i*2+1] = (byte) muLawTable[sample[samplePos+i]&0xff];
							outBuffer[i*2] = (byte) (muLawTable[sample[samplePos+i]&0xff] >> 8);
						}
					}
					oLen = 2*(samplePacketEnd-samplePos);
					break;
			
				case 8:	// convert to 16 bit PCM
					if(outBuffer == null || outBuffer.length < 2*(samplePacketEnd-samplePos)) outBuffer = new byte[2*(samplePacketEnd-samplePos)];
					for(int i = 0;  i < samplePacketEnd-samplePos; i++) {
						if(littleEndian) {
							outBuffer[i*2] = (byte) aLawTable[sample[samplePos+i]&0xff];
							outBuffer[i*2+1] = (byte) (aLawTable[sample[samplePos+i]&0xff] >> 8);
						} else {
							outBuffer[i*2+1] = (byte) aLawTable[sample[samplePos+i]&0xff];
							outBuffer[i*2] = (byte) (aLawTable[sample[samplePos+i]&0xff] >> 8);
						}
					}
					oLen = 2*(samplePacketEnd-samplePos);
					break;
			
				case 5:		/* ADPCM at 8KHz */
				case 17:	/* ADPCM at 22.05KHz */
				case 16:	/* ADPCM at 11.025KHz */
				case 6:		/* ADPCM at 16KHz */	{
					int indexA, valPred;
					int inputBuffer = 0;
					int inputBufferByteIndex = samplePos + 4;               	// the first 4 bytes are the header
					boolean bufferstep = false;
					// Each input byte yields two samples, which is 4 output bytes.
					if(outBuffer == null || outBuffer.length < 4*(samplePacketEnd-samplePos-4)) outBuffer = new byte[4*(samplePacketEnd-samplePos-4)];
					// Subtraction binds tighter than the shift: (bytes-4)*2 codes, so 164 bytes
					// give 320 codes.
					int bufferStepsLeft = samplePacketEnd-samplePos-4 << 1;
					byte delta, sign;
					int step;
					int vpdiff;
					/* ---- load predicted value and index (from headerinfo) ---- */
					valPred = ((int) sample[samplePos] << 8)|((int)sample[samplePos+1]&0xff);
					indexA = (int) sample[samplePos+2]&0xff;
					if (indexA < 0)						indexA = 0;
					else if (indexA > 88)				indexA = 88;
					step = stepSizeTable[indexA];
					while (bufferStepsLeft-- > 0) {
						if (bufferstep == false) {
							// High nibble first, then low nibble.
							inputBuffer = sample[inputBufferByteIndex++];
							delta = (byte) ((inputBuffer >> 4) & 0xf);
							bufferstep = true;
						} else {
							delta = (byte) (inputBuffer & 0xf);
							bufferstep = false;
						}
						// The index and step are updated only after this code's difference is
						// computed with the old step.
						indexA += (byte) indexAdjustTable[delta];
						if (indexA < 0)							indexA = 0;
						else if (indexA > 88)					indexA = 88;
						sign = (byte) (delta & 8);		// separate sign
						delta = (byte) (delta & 7);
						// vpdiff works out to (delta*step + step/2)/4. For example, step 16 and
						// delta 5 give (8+64+16)>>2 = 22.
						vpdiff = step >>1;
						if((delta & 4) == 4)	vpdiff  += step << 2;
						if((delta & 2) == 2)	 vpdiff += step << 1;
						if((delta & 1) == 1)	 vpdiff += step;
						vpdiff  = vpdiff >> 2;
						if(0 != sign) valPred -= vpdiff; else valPred += vpdiff;

						if (valPred > 0x7fff)				valPred = 0x7fff;			// clamp samplevalue
						else if (valPred < -0x8000)			valPred = -0x8000;

						step = stepSizeTable[indexA];	// find new quantizer step size
								
						// write the 16 bit sample
						outBuffer[oLen+0] = (byte) (valPred);
						outBuffer[oLen+1] = (byte) (valPred >> 8);
						oLen += 2;
					}
				}break;
				
				// Other payload types leave oLen at 0, so an empty packet is still sent.
				default:
					break;
			}
			channel2.sendPacket(outBuffer, 0,  oLen, sampleNumber, samplePacketIndex, markerBit);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	/*
	 * Builds the lookup table from mu-law (1) or A-law (8) codes to 16 bit PCM.
	 */
	private short[] buildTable(int form) {
		switch(form) {
			case 1:
				muLawTable = new short[256];
				int sign, exponent, mantissa, sample;
				for(int j = 0; j < 256; j++) {
					// Mu-law codes are stored complemented. For example, 0xFF decodes to 0 and
					// 0x00 to -32124.
					byte aByte = ((byte) j), nibble = ((byte) ~aByte);
					sign = (nibble & 0x80);
					exponent = (nibble & 0x70) >> 4;
					mantissa = nibble & 0x0f;
					sample = (((mantissa << 1) + 33) << (exponent + 2)) - 132;
					muLawTable[j] = (short) (sign == 0 ? sample : -sample);
				}
				return muLawTable;
			case 8:
				aLawTable = new short[256];
				for(int j = 0; j < 256; j++) {
					// XOR 0xd5 flips the sign bit and the alternate bits. For example, 0xD5
					// decodes to +8 and 0x55 to -8.
					byte aByte = ((byte) j), nibble = ((byte) (aByte ^ 0xd5));
					sign = (nibble & 0x80);
					exponent = (nibble & 0x70) >> 4;
					mantissa = nibble & 0x0f;
					sample = mantissa << 4;
					sample += 8;
					// Segments above 0 add the implicit 0x100 and shift by exponent-1; the largest
					// magnitude is 504<<6 = 32256.
					if (exponent != 0) 						sample += 0x100;
					if(exponent > 1) sample <<= (exponent - 1);
					aLawTable[j] = (short) (sign == 0 ? sample : -sample);
				}
				return aLawTable;
		}
		// Any form other than 1 or 8 yields null.
		return null;
	}

}
