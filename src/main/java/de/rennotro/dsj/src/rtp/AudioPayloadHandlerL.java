/*
 * Collects RTP payloads made of 33-byte GSM frames until 14 frames (462 bytes) are buffered, then
 * repacks them into one 455-byte block and passes it to the channel. Bytes beyond 462 wait in
 * carryover and are moved to the start of inputBuffer once the block is sent. Repacking drops the
 * leading nibble of each frame and expands the remaining nibbles into one byte per bit. It then
 * writes each parameter's bits in reverse, least significant first: 14 × 260 bits = 3640 bits =
 * 455 bytes.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

final class AudioPayloadHandlerL extends RTPHandler {
	 private byte[] outputFrame;
	 private byte[] inputBuffer =new byte[462];
	 private int timestamp;
	 private byte[] unpackedBits = new byte[910];
	 private byte[] bitArray = new byte[unpackedBits.length<<2];
	 private final int[] bitLengths = new int[] {6,6,5,5,4,4,3,3,7,2,2,6,3,3,3,3,3,3,3,3,3,3,3,3,3,7,2,2,6,3,3,3,3,3,3,3,3,3,3,3,3,3,7,2,2,6,3,3,3,3,3,3,3,3,3,3,3,3,3,7,2,2,6,3,3,3,3,3,3,3,3,3,3,3,3,3 };
	 private int inputFill;
  
	 
	AudioPayloadHandlerL(DSMediaType mediaType, RTPChannel channel) {
		outputFrame = new byte[455];
		this.channel = channel;
		this.mediaType = mediaType;
		this.mediaType.setSampleRate(8000);
		this.mediaType.setNumChannels(1);
				
		this.mediaType.setFormatType(0);
		this.channel.setClockRate(this.mediaType.getSampleRate());
		configured =  (this.mediaType.getSampleRate() != 0 && this.mediaType.getNumChannels() != 0);
		
		headerSize = 1;
	}
	
	public final String getMIMEType() {
		return "audio/GSM";
	 }
	
	public final boolean prescan(byte[] data, int offset) { return  configured; }
	

	private byte[] carryover = new byte[99];
	
	private int carryLength;
	public final boolean handlePacket(byte[] data, int offset, int length, int seq, int ts, int control) {
		// Only whole 33-byte frames are accepted, with at most 462 + 99 bytes pending; a
		// zero-length payload also passes this check.
		if(length % 33 != 0 || inputFill + length > inputBuffer.length + carryover.length){
			DSJUtils.dump(5, "GSM - invalid input data: ", data, offset, length);
			return false;
		}
		
		// The block's timestamp comes from the first packet after a send, whether the buffer was
		// empty or held only carried-over bytes.
		if(inputFill == 0 || inputFill == carryLength) { 
			timestamp = ts; 
		}
		if(inputFill < inputBuffer.length) {
			// Example: with 396 bytes buffered, a 132-byte packet copies 66 bytes to reach 462 and
			// leaves 66 in carryover, which then open the next block.
			int toCopy = (inputFill + length > inputBuffer.length) ? (inputBuffer.length - inputFill) : length;

			System.arraycopy(data, offset, this.inputBuffer, inputFill, toCopy);
			if(toCopy < length) {
				carryLength = length - toCopy;
				System.arraycopy(data, offset + toCopy, carryover, 0, carryLength);
			} else {
				carryLength = 0;
			}
			inputFill += toCopy;
			// The fill is always a multiple of 33, so this returns until all 462 bytes are
			// present.
			if(inputFill < inputBuffer.length - 1) return false;
		}
		inputFill = 0;	
		
		// The repack below only ORs bits in, so the frame must start zeroed.
		for(int i=0; i<outputFrame.length; i++) { outputFrame[i] = 0; }
		int j = 0;
		for(int i=0; i<inputBuffer.length; i++) {
			if(i % 33 == 0) {
				unpackedBits[j++] = (byte)(inputBuffer[i] & 0x0f);
			} else {
				unpackedBits[j++] = (byte)((inputBuffer[i]>>4) & 0x0f);
				unpackedBits[j++] = (byte)(inputBuffer[i] & 0x0f);
			}
		}
		
		j = 0;
		for(int i=0; i < bitArray.length; i += 4,j++) {
			bitArray[i] = (byte)(((unpackedBits[j] & (1<<3)) == 0) ? 0 : 1);
			bitArray[i+1] = (byte)(((unpackedBits[j] & (1<<2)) == 0) ? 0 : 1);
			bitArray[i+2] = (byte)(((unpackedBits[j] & (1<<1)) == 0) ? 0 : 1);
			bitArray[i+3] = (byte)(((unpackedBits[j] & 1) == 0) ? 0 : 1);
		}
		
		
		// repack each parameter's bits in reverse order, LSB first into the output bytes
		int bi=0, oi=0, k = 0, bc;
		// Each pass over bitLengths consumes 260 bits; after 14 passes oi reaches 3640, 3640/8 =
		// 455, and the loop ends.
		while(oi/8 < outputFrame.length) {
			for(int i=0; i < bitLengths.length; i++) {
				bc = bitLengths[i];
				for(k = (bi + bc) - 1; k >= bi; k--,oi++) {
					outputFrame[oi/8] = (byte)(outputFrame[oi/8] | (bitArray[k]<<(oi%8)));
				}
				
				bi+= bc;
			}
		
		} 

		try {
			Thread.currentThread().sleep(2);
		} catch (Exception e) {}
		
		channel.sendPacket(outputFrame, 0, outputFrame.length, timestamp, seq, control);
		if(carryLength > 0) {
			System.arraycopy(carryover, 0, this.inputBuffer, 0, carryLength);
			inputFill = carryLength;
		}
		return true;
	}


}
