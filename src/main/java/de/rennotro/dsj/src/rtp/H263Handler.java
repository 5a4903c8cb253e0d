/*
 * Handles an RTP MPEG video stream. prescan runs on each packet until configured, taking width,
 * height and a format block from stream headers. checkForHeader rewrites one packet end once per
 * packetLength set. handlePacket strips the payload header and any sequence header found, then
 * forwards the rest to the channel.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

/* **************************
 * VIDEO - MPEG
 * **************************/
final class H263Handler extends RTPHandler {
	H263Handler(DSMediaType format, RTPChannel channel) {
		this.channel = channel;
		mediaType = format;
		configured = (mediaType.getWidth() != 0 && mediaType.getHeight() != 0);
		headerSize = 8;
		bitstreamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
	}
	
	
	public String getMIMEType() {
		return "video/MPEG";
	}
	
	/**
	 * Parse the video headers and fill in the media type if necessary.
	 */
	public boolean prescan(byte[] b, int pos) {
		if(configured) return true;
		sequenceCount++;
		boolean isIframe = ((b[0] & 0x04) != 0);
 		if(isIframe) {
 			mediaType.setSubType(60);
 			mediaType.setFormatType(3);
 		}
 		
 		byte[] header = bitstreamParser.getHeader(2, b);
 		if(header != null) {
 			mediaType.setWidth(bitstreamParser.parseInt(2, header, 0, header.length, 1000));
 			mediaType.setHeight(bitstreamParser.parseInt(2, header, 0, header.length, 1001));
 			// The format block is 16 zero bytes followed by the header.
 			byte[] mData = new byte[16+header.length];
 			System.arraycopy(header, 0, mData, 16, header.length);
 			mediaType.setFormatBlock(mData);
 		}
		header = bitstreamParser.getHeader(4, b);
 		if(header != null) {
 			mediaType.setSubType(60);
 			mediaType.setFormatType(3);
 		}
 		
 		// This needs more than four prescan calls as well as a positive width and height.
 		configured = ((sequenceCount > 4) && (mediaType.getWidth() > 0) && (mediaType.getHeight() > 0));
		return configured;
	}
		
	/**
	 *	Here the last packet's 4 bytes have to be moved down to the intro part to make space for the header.
	 */
	public int checkForHeader(byte[] sS, int samplePacketEnd) {
		// Fires once: packetLength is reset to -1 afterwards.
		if(packetLength > 0 && samplePacketEnd == packetLength + headerSize-1) {
			boolean isIframe = ((sS[packetLength] & 0x04) != 0);
			int oPos; 
			if(isIframe)  oPos = packetLength-1;
			else {
				// With packetLength 100 and end 107, bytes 104..107 move to 100..103 and 103 is
				// returned.
				System.arraycopy(sS, packetLength+4, sS, packetLength, 4);
				oPos = packetLength+3;
			}
			packetLength = -1;
			return oPos;
		}
		return samplePacketEnd;
	}
			
	
	public boolean handlePacket(byte[] sample, int samplePos, int samplePacketEnd, int samplePacketIndex, int sampleNumber, int markerBit) {
		boolean isIframe = ((sample[samplePos] & 0x04) != 0);
		// The 0x20 bit of byte 2 marks a sequence header in the packet, and its low three bits
		// give the mode checked next.
		boolean withPreamble = ((sample[samplePos+2] & 0x20) != 0);
		int rfc2190Mode = (sample[samplePos+2] & 0x07);
		
		boolean isLeadin = (rfc2190Mode == 1);
		if(isLeadin) markerBit |= 0x01;
		try {
			// Bit 0x04 of the first byte selects an 8-byte rather than a 4-byte payload header.
			int hOffset = isIframe ? 8 : 4;									//	skip the payload header
			int auPos = samplePos + hOffset;
			if(withPreamble) {
				// skip a sequence header (start code 0x000001b3) found in the packet
				int clen = 0;
				// The scan starts at index 0 of the array, not at samplePos.
				for(int j = 0; j < 93; j++) {
					if(sample[j] == 0 && sample[j+1] == 0 && sample[j+2] == 1 && (sample[j+3] & 0xff) == 0xb3) {
						// The length starts at 12 bytes. Low bits 01 of byte j+11 give 76, and bit
						// 1 set together with bit 0 of byte j+75 gives 140.
						clen = 12;
						if((sample[j+11] & 3) == 0) clen = 12;
						else if((sample[j+11] & 3) == 1) clen = 76;
						if((sample[j+11] & 2) == 2 && (sample[j+75] & 1) == 1) clen = 140;
						break;
					}
				}
				auPos += clen;
			}
			channel.sendPacket(sample, auPos, samplePacketEnd, sampleNumber,  samplePacketIndex, markerBit);
		} catch(Exception e) {
		}
		return true;
	}

}
