/*
 * Turns H.264 RTP payloads into NAL units, each prefixed by a 4-byte start code, and splits
 * outgoing samples into RTP payloads. setSDPCodecInfo must run before handlePacket: it decodes the
 * SDP parameter sets into decoderConfig, which handlePacket sends once before the first frame, and
 * it builds the media type's format block. checkForHeader and headerOffset record unit boundaries
 * in frameOffsets. handlePacket unpacks either those units or the whole payload into outputBuffer,
 * resets the boundaries, and sends the result with key-frame and marker flags.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * outputBuffer starts at 64 KiB and only grows; nalIndex starts at 1, so the first packet is
 * unpacked through appendContained.
 */
final class H264Handler extends RTPHandler { private byte[] startCode = new byte[] {0x00, 0x00, 0x00, 0x01}; private int nalLengthSize = 4; private byte[] decoderConfig; private byte[] outputBuffer = new byte[ 1024 << 6]; private int nalIndex = 1;
	private boolean includeSei = true;
	private boolean singleNalMode = true;
	/**
	 * Start offsets of the units inside the current packet: entry i+1 ends unit i, and unused
	 * entries hold Integer.MAX_VALUE after each packet.
	 */
	private int[] frameOffsets = new int[128];
	private int timestamp;
	private byte[][] parameterSets;
	private int profileIdc;
	private int constraintFlags ;
	private int levelIdc;
	private int sequenceNumber;
	/**
	 * fragmentStart, idrFlag and configQueued are reset for every packet; configQueued keeps
	 * sendConfig to one send per packet, while configSent lasts for the handler's whole life.
	 */
	private boolean fragmentStart, idrFlag, configQueued;  private boolean configSent;
	/**
	 * ORed into every packet's control value; setMarkerBit sets 0x10 and nothing in this class
	 * clears it.
	 */
	private int markerFlags;
	/**
	 * Until an IDR unit has been seen, handlePacket adds 4 to the control value.
	 */
	private boolean keyFrameSeen;
	
	H264Handler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		this.headerSize = 4;
		
		// The handler counts as configured only when subtype, width and height are all known;
		// prescan re-checks this, since setSDPCodecInfo may fill in the size later.
		configured = this.configured = (this.mediaType.getSubType() != 0 && this.mediaType.getWidth() != 0 && this.mediaType.getHeight() != 0);
		this.mediaType.setFormatType(3);
		
		bitstreamParser = BitstreamParser.createForType(BitstreamParser.H264);
	}
	
	/**
	 * Each fmtp value runs from its key to the next ';', or else to CRLF, or else to the end of
	 * the string.
	 */
	public final void setSDPCodecInfo(String sdpLine) {
		
		
		// first find NALType limits (packetizaion-mode)
		int idx = sdpLine.indexOf(";",  sdpLine.indexOf("packetization-mode=")); 
    	
		if(idx < 0) {
			idx = sdpLine.indexOf("\r\n",  sdpLine.indexOf("packetization-mode="));   				 
		}
		if( idx < 0) { idx = sdpLine.length(); }
    	if(sdpLine.indexOf("packetization-mode=") >= 0) Integer.valueOf(sdpLine.substring(
    			sdpLine.indexOf("packetization-mode=") + "packetization-mode=".length(),
    			idx)).intValue();
    	
    	
    	idx = sdpLine.indexOf(";",  sdpLine.indexOf("id=")); 
    	if(idx < 0) { idx = sdpLine.indexOf("\r\n",  sdpLine.indexOf("id=")); }
    	if( idx < 0) { idx = sdpLine.length(); }
    	// The first 'id=' match is read as six hex digits; for example '42e01f' gives profile
    	// 0x42, constraint flags 0xe0 and level 0x1f.
    	String profLevelCombo = sdpLine.substring(sdpLine.indexOf("id=") + 3,idx);
    	profileIdc = Integer.parseInt(profLevelCombo.substring(0,2), 16);
    	constraintFlags = Integer.parseInt(profLevelCombo.substring(2,4), 16);
    	levelIdc= Integer.parseInt(profLevelCombo.substring(4,6), 16);
    	idx = sdpLine.indexOf(";",  sdpLine.indexOf("sets="));
    	if(idx < 0) { idx = sdpLine.indexOf("\r\n",  sdpLine.indexOf("sets=")); }
    	if( idx < 0) { idx = sdpLine.length(); }
    	// Sets are comma-separated base64: the first is logged as SPS and the rest as PPS, and a
    	// set that fails to decode leaves its entry null.
    	String nalString = sdpLine.substring(sdpLine.indexOf("sets=") + 5, idx);    	
    	String[] nextNal = nalString.split(",");
    	parameterSets = new byte[nextNal.length][];
    	int sz = 0;
    	for(int i = 0; i < nextNal.length; i++) { 
    		try {
	    		parameterSets[i] = DSJUtils.base64decode(nextNal[i].getBytes());
	    		DSJUtils.dump(4, ( i == 0 ? "sps" : "pps"), parameterSets[i], 0, parameterSets[i].length);
	    		sz += parameterSets[i].length;
    		} catch (Exception e) {}
    	}
    		
    	// Format block layout: 16 zero bytes, then version, profile, constraints and level at 16,
    	// the length size at 20 and a count of one SPS at 21. Each set follows from byte 22 behind
    	// a 2-byte length, and the extra 4 bytes hold two such length fields.
    	byte[] sdpSets = new byte[sz + 22 + 4];
    	// Each set is stored behind a 4-byte start code, so the size is sz plus 4 per set.
    	decoderConfig = new byte[sz + ((parameterSets.length<<2))];
		sdpSets[16] = 1;
		sdpSets[17] = (byte) profileIdc; 
		sdpSets[18] = (byte) constraintFlags;
		sdpSets[19] = (byte) levelIdc;
		sdpSets[20] = (byte)0xff;  // 6 bit reserved ('111111') | 2 bit 'lengthSizeMinusOne' ; 0xff=nalLengthSize=4
		
		sdpSets[21] = (byte)0xe1;  // 3 bit reserved ('111') | 5 bit 'numOfSequenceParameterSets'
		
		int ndx = 22;
		int offset = 0;
    	for(int i = 0; i < parameterSets.length; i++) {
    		System.arraycopy(startCode, 0, decoderConfig, offset, nalLengthSize);
    		offset += nalLengthSize;
    		DSJUtils.writeShort( (short)parameterSets[i].length, sdpSets, ndx);
    		ndx += 2;
    		System.arraycopy(parameterSets[i], 0, decoderConfig, offset, parameterSets[i].length);
    		offset += parameterSets[i].length;
    		System.arraycopy(parameterSets[i], 0, sdpSets, ndx, parameterSets[i].length);
    		ndx += parameterSets[i].length;
    		
    	}
    	mediaType.setFormatBlock(sdpSets);
    	
    	// Width and height are parsed from the first set only when either is still 0; the extra
    	// parse runs only above debug level 4.
    	if(mediaType.getWidth() == 0  || mediaType.getHeight() == 0) {
	    	if(DSEnvironment.getDebugLevel() > 4) {
	    		bitstreamParser.parseInt(104, parameterSets[0], 1, parameterSets[0].length, -1);
	    	}
	   	 	
	   	 	int pic_width_in_mbs_minus1 =bitstreamParser.parseInt(104, parameterSets[0] , 1, parameterSets[0].length, 8035);	
	   	 	int pic_height_in_map_units_minus1 =bitstreamParser.parseInt(104, parameterSets[0] , 1, parameterSets[0].length, 8036);
	   	 	int frame_mbs_only_flag =bitstreamParser.parseInt(104, parameterSets[0] , 1, parameterSets[0].length, 8037);
	    
	   	 	// Both sizes count 16-pixel macroblocks, and the height doubles when
	   	 	// frame_mbs_only_flag is 0. Example: a width value of 79 gives 1280; a height value of
	   	 	// 44 gives 720 with the flag at 1 and 1440 with it at 0.
	   	 	mediaType.setWidth((pic_width_in_mbs_minus1 + 1) << 4);
	    	mediaType.setHeight(((pic_height_in_map_units_minus1 + 1) << 4) * (2 - frame_mbs_only_flag));
    	 
    	}
	}

	
	public final String getMIMEType() {
		return "video/H264";
	}

	/**
	 * Repeats the constructor's test until it passes, and stays true from then on.
	 */
	public final boolean prescan(byte[] data, int offset) {
		if(configured) return true;
		configured = (this.mediaType.getSubType() != 0 && this.mediaType.getWidth() != 0 && this.mediaType.getHeight() != 0);
		return configured;
	}


	/**
	 * When offset equals packetLength + headerSize - 1, packetLength is stored as the next unit
	 * start and set to -1, so the same value is not stored twice.
	 */
	public final int checkForHeader(byte[] data, int offset) {
		if(configured) {
			if(packetLength > 0 && offset == packetLength + this.headerSize - 1) {
				try {
					// An index past the end replaces the array with an empty one twice as long,
					// and this entry is not stored.
					frameOffsets[++nalIndex] = packetLength;
				} catch (Exception e) {
					frameOffsets = new int[frameOffsets.length<<1];
				}
				
				DSJUtils.dump(7, nalIndex + " headerCheck at " + packetLength, data, packetLength, 4);	
				packetLength = -1;
			}	
				
		}

		return offset;
	}

	/**
	 * Records packetLength as the next unit start, like checkForHeader but without its offset
	 * test, and returns the offset moved past the 4-byte header.
	 */
	final int headerOffset(int offset) {
		if(!configured) return offset;
		try {
			frameOffsets[++nalIndex] = packetLength;
		} catch (Exception e) {
			frameOffsets = new int[frameOffsets.length<<1];
		}
		return offset + headerSize;
	}

	/**
	 * Rebuilds one access unit in outputBuffer and sends it. Returns false when headerSeen is set
	 * or when the result still starts with a packetization type.
	 */
	public final boolean handlePacket(byte[] data, int offset, int totalLength, int sequenceNo, int rtpTime, int control) {
		if(headerSeen) { return false; }
		
		fragmentStart = false;
		idrFlag = false;
		// Closes the last recorded unit at the end of the payload, so appendContained can take
		// each length as the difference of neighbouring offsets.
		frameOffsets[nalIndex + 1] = totalLength;
		timestamp = rtpTime;
		sequenceNumber = sequenceNo;
		configQueued = false;
		
		// On the first call only, sendConfig sends decoderConfig with value 33 half an RTP delta
		// early. A second send repeats it with timestamp 0, sequence -1 and value 32.
		if(!configSent) {
			sendConfig(true);
			DSJUtils.dump(6, "Setting avcC\n", decoderConfig, 0, decoderConfig.length);
	   		channel.sendPacket(decoderConfig, 0, decoderConfig.length, 0, -1, 32);
			configSent = true;
		}

		int len = 0;
		configQueued = false;
		int nalType = bitstreamParser.parseInt(102, data, 0, 4, 8001);
		int nalRefIdc = bitstreamParser.parseInt(102, data, 0, 4, 8000);
		DSJUtils.logln(7, "NAL type: " + nalType + " nri: " + nalRefIdc + " cf: " + (nalIndex + 1) + ", total Length: " + totalLength);
		
		// With recorded boundaries, each unit is dispatched by its own type. Otherwise the whole
		// payload is one unit; types 7 and 8 only log, leaving len at 0.
		if(nalIndex > 0) {
			len = appendContained(nalType, data, 0);
		} else {
		
			switch(nalType) {
			case 1:
				len = appendNonIdr(data, 0, 0, totalLength);
		 		break;
			case 5:
				len = appendIdr(data, 0, 0, totalLength);
			break;
			case 6:
				 len = appendSei(data, 0, 0, totalLength - 1 );
			break;
			case 7:
				DSJUtils.logln(7, "SPS - Sequence Parameter Set ");
				break;
			case 8:
				DSJUtils.logln(7, "PPS - Picture Parameter Set ");
			break;
			case 24:
			case 25:
					len = appendAggregate(data, 0, 0, totalLength, (nalType == 25) );
			break;
			case 28:
				len = appendFragment(data, 0, 0, totalLength);
			break;
			default:
				DSJUtils.logln(3, "unhandled NALType: " + nalType);
			}
		}
		
		// Resets the boundaries for the next packet: unit 0 at offset 0, all others at
		// Integer.MAX_VALUE.
		nalIndex = 0;
		frameOffsets[0] = 0;
		for(int i = 1; i < frameOffsets.length; i++) { frameOffsets[i] = Integer.MAX_VALUE; }
	
		// When nothing was appended, len falls back to the payload length plus one start code, and
		// whatever outputBuffer holds is sent.
		if(len <= 0) { len = totalLength + nalLengthSize; }
		// Bit 3 is cleared, bit 0 marks an IDR frame, value 4 marks frames before the first key
		// frame, and markerFlags adds 0x10 once it is set.
		control &= ~8;
		if(idrFlag) {
			control |= 1;
			keyFrameSeen  = true;
		}
		if(!keyFrameSeen) control |= 4;
		control |= markerFlags;
		// The type after the first start code must be below 24, since types 24 and up are
		// aggregation or fragment headers rather than media units.
		if((outputBuffer[4] & 0x1f) >= 24 && (outputBuffer[4] & 0x1f) != decoderConfig[0]) {
			DSJUtils.logln(2, "H264 RTPHandler, invalid NAL type: " + DSJUtils.hex(outputBuffer[4] & 0x1f));
			return false;
		}
	
 		channel.sendPacket(outputBuffer, 0, len, rtpTime, sequenceNo, control);
	
		return true;
	}
	
	final void setMarkerBit(int ndx) { markerFlags |= 0x10; };
	
	/**
	 * Sends decoderConfig at most once per packet, using sequence number + 1 and a timestamp half
	 * an RTP delta before the frame; 33 marks it as key-frame data, 32 does not.
	 */
	private void sendConfig(boolean keyFrame) {
		if(configQueued) { return; }
		channel.sendPacket(decoderConfig, 0, decoderConfig.length, timestamp - channel.getRTPTimeStampDelta()/2, sequenceNumber+1,  (keyFrame) ? 33 : 32);
		configQueued = true;
	}

	/**
	 * Unpacks STAP-A, skipping one header byte, or STAP-B, also skipping a 2-byte decoding order
	 * number. Each unit's 16-bit big-endian size is read and the unit is written behind a start
	 * code; end is an absolute offset. Example: 18 00 05 <5 bytes> 00 03 <3 bytes> writes 4+5 and
	 * then 4+3 bytes and returns 16.
	 */
	private int appendAggregate(byte[] data, int offset, int dstOffset, int end, boolean decoderOrder) {
		int lengthField  = 0;
		offset += (decoderOrder) ? 3 : 1;
		
		
		while(offset < end - ((decoderOrder) ?  3  : 1)) {
			try {
				lengthField = (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
				int nalType = (data[offset + 2] & 0x1f);
				DSJUtils.dump(7, " STAP_A nalu: " + nalType + "  size " + lengthField, data,  offset - 1, 16);
				this.growBuffer(dstOffset + nalLengthSize);
				System.arraycopy(startCode, 0, outputBuffer, dstOffset, nalLengthSize );
				dstOffset += nalLengthSize;
				
				// A size that runs past end is read again one byte earlier; if it is still too
				// large, it is clamped to the bytes left after the size field.
				if(offset + lengthField > end) { 
					lengthField = (data[offset - 1] & 0xff) << 8 | (data[offset] & 0xff);
					if(offset + lengthField > end) { 
						DSJUtils.logln(2, "STAP_A - read size too large: " + lengthField  + "  " + offset);
						lengthField = end - (offset + 2);
					}		
				} 
				this.growBuffer(dstOffset + lengthField);
				System.arraycopy(data, offset + 2, outputBuffer, dstOffset, lengthField);
				dstOffset += lengthField;
				offset += lengthField + 2;
			} catch(Exception e) {
				// Any failure is logged, the buffer is grown, and the loop stops, keeping what was
				// already written.
				DSJUtils.logln(2, "appendSTAP_A: " + e.toString() + "  " + lengthField );
				this.growBuffer(dstOffset + lengthField);
				break;
			}
		}
		
		return dstOffset;
	}

	/**
	 * Writes a start code and the unit unchanged, then returns the new end offset; on an exception
	 * it logs, grows the buffer and returns the offset reached so far.
	 */
	private int appendNonIdr(byte[] data, int offset, int dstOffset, int length) {
		try {
			this.growBuffer(dstOffset + nalLengthSize + length);
			
			System.arraycopy(startCode, 0, outputBuffer, dstOffset, nalLengthSize );
			dstOffset += nalLengthSize;
			System.arraycopy(data, offset, outputBuffer, dstOffset, length);
			dstOffset += length;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendNonIDR: " + e.toString());
			this.growBuffer(dstOffset + length);
		}
		
		return dstOffset;
	}

	/**
	 * Works like appendNonIdr but also sets idrFlag, which makes handlePacket mark the packet as a
	 * key frame.
	 */
	private int appendIdr(byte[] data, int offset, int dstOffset, int length) {
		try {
			this.growBuffer(dstOffset + nalLengthSize + length);
			idrFlag = true;
			System.arraycopy(startCode, 0, outputBuffer, dstOffset, nalLengthSize);
			dstOffset += nalLengthSize;
			System.arraycopy(data, offset, outputBuffer, dstOffset, length);
			dstOffset += length;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendIDR: " + e.toString());
			this.growBuffer(dstOffset + length);
		}
		return dstOffset;
	}
	
	/**
	 * Callers pass one byte less than the unit's length, so its last byte is not copied.
	 */
	private int appendSei(byte[] data, int offset, int dstOffset, int length) {
		DSJUtils.dump(7, "SEI - Supplemental enhancement info ", data, offset, length);
		if(includeSei) {
			try {
				this.growBuffer(dstOffset + nalLengthSize + length);
				
				System.arraycopy(startCode, 0, outputBuffer, dstOffset, nalLengthSize);
				dstOffset += nalLengthSize;
				System.arraycopy(data, offset, outputBuffer, dstOffset, length);
				dstOffset += length;
			} catch(Exception e) {
				DSJUtils.logln(2, "appendSEI: " + e.toString());
				this.growBuffer(dstOffset + length);
			}
		}
		return dstOffset;
	}

	/**
	 * Byte 0 is the FU indicator and byte 1 is the FU header, whose start bit is 0x80.
	 */
	private int appendFragment(byte[] data, int offset, int dstOffset, int length) {
		try {
			this.growBuffer(dstOffset + nalLengthSize + length);
			int hOffset = 1;
			int fuType =  data[offset + 1] & 0x1f;
			DSJUtils.logln(7, "   FU, nalu: " + fuType);
			if((data[offset + 1] & 0x80) != 0) {
				// The start fragment rebuilds the original NAL header from the indicator's top
				// three bits and the FU type, and writes it over the FU header in data. Copying
				// from offset + 1 then gives a whole unit; for example, 0x7C followed by 0x85
				// gives 0x65. Only the start fragment writes a start code.
				byte header = (byte)(data[offset] & 0xe0 | (data[offset + 1] & 0x1f));
				DSJUtils.logln(7, "   org. Header: " + DSJUtils.hex(header) + ", framestart.");
				data[offset + 1] = header;
				// An IDR start fragment also queues the decoder configuration ahead of this frame.
				if((header & 0x1f) == 5) {
					sendConfig(false);
					idrFlag = true;				
				}
				
				System.arraycopy(startCode, 0, outputBuffer, dstOffset, nalLengthSize );
				dstOffset += nalLengthSize;
				
			} else {
				// Later fragments skip both header bytes and extend the unit begun by earlier
				// packets.
				hOffset = 2;
			}

			// A fragment with no data past its headers adds nothing.
			if((length -= hOffset) <= 0) return dstOffset;
			System.arraycopy( data, offset + hOffset, outputBuffer, dstOffset, length);
			dstOffset += length;
		} catch (Exception e) {
			DSJUtils.logln(2, "appendFU_A: " + e.toString()  + "  " + data.length + "  " + offset + "  " + outputBuffer.length +  "  " + dstOffset + "  " + length);
			this.growBuffer(dstOffset + length);
		}
		return dstOffset;
	}

	/**
	 * Walks the units at frameOffsets[0..nalIndex], each ending where the next one starts, and
	 * dispatches each by its own type; FU-B (29) goes through the FU-A path.
	 */
	private int appendContained(int nalType, byte[] data, int dstOffset) {
		int len = 0, containedNALType;
		for(int i = 0; i <= nalIndex; i++) {
			containedNALType = bitstreamParser.parseInt(102, data,  frameOffsets[i], 4, 8001);
			DSJUtils.logln(7, "appending contained : " + i +  ", parent NAL type: " + nalType + " , frame at " + frameOffsets[i] + ", length: " + (frameOffsets[i + 1] - frameOffsets[i]) + "\n containedNALType: " + containedNALType );
			switch(containedNALType) {
			case 1:
				dstOffset = appendNonIdr(data, frameOffsets[i], dstOffset, frameOffsets[i + 1] - frameOffsets[i]);
	 		break;
			case 5:
				dstOffset = appendIdr(data, frameOffsets[i], dstOffset, frameOffsets[i + 1] - frameOffsets[i]);
			break;
			case 6:
				dstOffset = appendSei(data, frameOffsets[i], dstOffset, frameOffsets[i + 1] - frameOffsets[i] - 1);
			break;
			case 24:
			case 25:
				// appendAggregate takes an absolute end offset, not a length.
				dstOffset =  appendAggregate(data, frameOffsets[i], dstOffset, frameOffsets[i + 1], (containedNALType == 25) );
			break;
			case 28:
			case 29:
				dstOffset = appendFragment( data, frameOffsets[i], dstOffset, frameOffsets[i + 1] - frameOffsets[i]);
			break;
			default:
				DSJUtils.logln(7, "nalType: " +  nalType + " unhandled contained NAL: " + containedNALType);
			}
		}
		
		return dstOffset;
	}

	/**
	 * Grows the buffer to at least double its size and copies the existing bytes, so output
	 * written so far is kept.
	 */
	private void growBuffer(int requested)  {
		if(requested > outputBuffer.length) {
			byte[] grown = new byte[Math.max(outputBuffer.length<<1, requested)];
			System.arraycopy(outputBuffer, 0, grown, 0, outputBuffer.length);
			outputBuffer = grown;
			DSJUtils.logln(2, "H264_RTPHandler increased output buffer");
		}
	}


	/**
	 * Splits one sample into RTP payloads, leaving headSize bytes free at the front of each for
	 * the caller's header.
	 */
	public final byte[][] handleSample(SampleBuffer sampleBuffer, int headSize) {
		int offs = 0, nri = -1, type = -1;

		if( DSJUtils.MPEGStart(sampleBuffer.getSample(), 0, 4) ) {
			 byte[] bh;
				// In start-code streams, scans NAL headers (bh[0] is the header byte, bh[1..2] its
				// offset) up to the first slice of type 1 or 5; units before that offset are not
				// sent.
				while(offs != -1 && offs < sampleBuffer.getSampleLength() &&
						(bh = bitstreamParser.getHeader(102, sampleBuffer.getSample(), offs)) != null) {
					DSJUtils.logln(6, "NAL unit at: " + ((bh[1]&0xff)<<8 | (bh[2]&0xff)) +  " type: " + DSJUtils.hex(bh[0] & 0x1f));
					type = bh[0] & 0x1f;
					nri =  (bh[0] >> 5) & 0x03;
					offs = (bh[1]&0xff)<<8 | (bh[2]&0xff);
					if(type == 1 || type == 5) { break; }
				}
			
		} 
		
		// Without start codes, the sample must be one unit behind a 4-byte length equal to the
		// rest of the sample; anything else is logged and yields null.
		if(type < 0 && nri < 0) {
			if(DSJUtils.readInt(sampleBuffer.getSample(), 0) != sampleBuffer.getSampleLength() - 4) {
				return logUnsupportedFragments(sampleBuffer);
			} else {
				offs = 4;
				type = sampleBuffer.getSample()[4] & 0x1f;
				nri =  ((sampleBuffer.getSample()[4] >> 5) & 0x03);
			}	
		} 
		
		int len = sampleBuffer.getSampleLength() - offs;
		int j = 0;
		// split into FU-A fragments of at most 1436 payload bytes
		byte[][] packetData =  new byte[len/1436 + 1][];
		offs = (offs < 0) ? 0 : offs;
if(packetData.length > 1) {
		// The NAL header byte is not copied, because its NRI and type travel in the FU indicator
		// and FU header.
		offs+=1;
			for(int i = 0; i < packetData.length; i++) {
				j = Math.min(sampleBuffer.getSampleLength() - offs, 1436);
				packetData[i] = new byte[j + headSize + 2];
				

				// FU indicator: NRI, then type 28.
				packetData[i][headSize] = (byte)((nri<<5) | 28);
				if(i == 0) { 
					packetData[i][headSize + 1] = (byte)(0x80|type);
				} else {
					// Middle fragments carry no flag; the last one sets the end bit 0x40.
					packetData[i][headSize + 1] = (byte)((((i==packetData.length-1) ? 2 : 0)<<5) | type);
				}
				System.arraycopy(sampleBuffer.getSample(), offs, packetData[i], headSize + 2, j);
				offs+= j;
			} 
		} else {
	 		if(!singleNalMode) {
	 			len = sampleBuffer.getSampleLength() - offs;
	 			j = 0;
				packetData[j] = new byte[len + headSize];
				System.arraycopy(sampleBuffer.getSample(), offs, packetData[j], headSize, len);
			} else {
				len = sampleBuffer.getSampleLength() - offs;
				packetData[j] = new byte[len + headSize + 3];
				// A single unit is sent as a STAP-A: an indicator with NRI 2 for IDR and 1
				// otherwise, then the unit's 16-bit size and the unit itself.
				packetData[j][headSize] = (byte)((((type==5) ? 2 : 1)<<5) | 24);
				DSJUtils.writeShort( (short)len, packetData[j], headSize + 1);
				System.arraycopy(sampleBuffer.getSample(), offs, packetData[j], headSize + 3, len);
			} 
		}
		
		return packetData;
	}
	
	
	/**
	 * Walks length-prefixed units (a 4-byte size, then the unit), logging size, type, NRI and
	 * sample time, and always returns null.
	 */
	private static byte[][] logUnsupportedFragments(SampleBuffer sampleBuffer) {
		int offs = 0;
		int len = DSJUtils.readInt(sampleBuffer.getSample(), 0);
		int type, nri;

		while(offs < sampleBuffer.getSampleLength()) {
			type = sampleBuffer.getSample()[offs + 4] & 0x1f;
			nri =  ((sampleBuffer.getSample()[offs + 4] >> 5) & 0x03);
			DSJUtils.logln(6, len + " " + type + " " + nri + " " +sampleBuffer.getSampleTime());

			DSJUtils.dump(6, sampleBuffer.getSample(), offs, offs + 16);
			offs += len + 4;
			len = DSJUtils.readInt(sampleBuffer.getSample(), offs);
		}
		
		DSJUtils.logln(-1, "H264, currently unsupported fragmentation");
		return null;
	}

}
