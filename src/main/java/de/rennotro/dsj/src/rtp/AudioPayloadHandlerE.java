/*
 * Unpacks MPEG-4 LATM AAC audio carried over RTP. setSDPCodecInfo hex-decodes the StreamMuxConfig
 * from the SDP fmtp line, realigns the AudioSpecificConfig inside it by one bit, and stores that
 * config and the sample rate in the shared media type. handlePacket skips the leading length bytes
 * and forwards the rest to the channel. handleSample drops a prefix and writes the sample back out
 * behind a one- or two-byte length header.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/* ****************************
 * AUDIO - MPEG4 LATM (AAC)
 * ****************************/
final class AudioPayloadHandlerE extends RTPHandler{
	/**
	 * Indexed by the 4-bit sampling frequency index of the AudioSpecificConfig; indices 13 to 15
	 * give 0.
	 */
	private final int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
									   16000, 12000, 11025,  8000, 7350,     0,     0,     0};
	private boolean debugEnabled;
	
	AudioPayloadHandlerE(DSMediaType format, RTPChannel channel) {
		debugEnabled = (DSEnvironment.getDebugLevel() >= 4);
		this.channel = channel;
		mediaType = format;
		// When any of these three values is zero, configured is set later by setSDPCodecInfo once
		// a config of at least 4 bytes is parsed.
		configured = (mediaType.getSampleRate() != 0 &&  mediaType.getNumChannels() != 0 && mediaType.getBitRate() != 0);
	}
	
	
	/*
	 * Reads the fmtp parameters and the StreamMuxConfig given by "config=".
	 */
	public void setSDPCodecInfo(String fmtLine) {
		parseIntParam(fmtLine, "profile-level-id");
		parseIntParam(fmtLine, "object");
		payloadOffset = parseIntParam(fmtLine, "cpresent");
		payloadLength = parseIntParam(fmtLine, "bitrate");
		if(payloadLength > 0) mediaType.setBitRate(payloadLength);
		// get a stream mux config!
		fmtLine = fmtLine.substring(fmtLine.indexOf("config=")+7);
		byte[] config = hexToBytes(fmtLine);
		if(config == null || config.length < 4) {
			DSJUtils.logln(-1, "MP4A-LATM: invalid stream mux config");
			return;
		}
		// The first 15 bits are fixed fields of 1, 1, 6, 4 and 3 bits, so the AudioSpecificConfig
		// begins at the last bit of byte 1.
		byte audioMuxVersion = (byte) ((config[0] & 0x80) >> 7);
		if(audioMuxVersion != 0) DSJUtils.logln(-1, "MP4A-LATM: invalid stream mux version");
		byte commonFraming = (byte) ((config[0] & 0x40) >> 6);
		byte numAACFrames = (byte) ((config[0] & 0x3f));
		byte numPrgs = (byte) ((config[1] & 0xf0) >> 4);
		byte numLayers = (byte) ((config[1] & 0x0e) >> 1);
		byte lastBit = (byte) (config[1] & 0x01);
		byte[] audioSpecificConfig = new byte[config.length-2];
		int sPos = 0, tPos = 2;
		do {
			// Each output byte takes the previous byte's low bit as its top bit, e.g.
			// config[1]=0x21 and config[2]=0x30 give 0x80|0x18 = 0x98.
			audioSpecificConfig[sPos++] = (byte) ((lastBit << 7) | ((config[tPos] & 0xfe) >> 1));
			lastBit = (byte) (config[tPos++] & 0x01);
		} while(tPos < config.length);
		// The index sits in bits 5 to 8 of the AudioSpecificConfig, e.g. 0x12 0x10 gives (2<<1)|0
		// = 4, which maps to 44100.
		int sampleRateNum = ((audioSpecificConfig[0] & 0x07) << 1)|(((audioSpecificConfig[1] & 0xff)>> 7));
		// A sample rate that is already known is kept, and a differing one is only logged.
		if(mediaType.getSampleRate() == 0) mediaType.setSampleRate(sampleRates[sampleRateNum]);
		else if(mediaType.getSampleRate() != sampleRates[sampleRateNum])
			DSJUtils.logln(1, "MP4A-LATM: warning, sdp / streamMuxConfig samplerate mismatch");
		
		mediaType.setFormatBlock(audioSpecificConfig);
		configured = true;
		if(debugEnabled) {
			DSJUtils.logln("MPEG4-LATM: ");
			DSJUtils.logln(fmtLine);
			DSJUtils.dump(config);
			DSJUtils.dump(audioSpecificConfig);
			DSJUtils.logln(" commonFraming: " + (commonFraming == 1));
			DSJUtils.logln(" numAACFrames: " + numAACFrames);
			DSJUtils.logln(" numPrgs: " + numPrgs);
			DSJUtils.logln(" numLayers: " + numLayers);
			DSJUtils.logln(" lastBit: " + lastBit);
		}
	}
	
	
	public String getMIMEType() {
		return "audio/MP4A-LATM";
	}
	
	public boolean prescan(byte[] s, int o) {
		if(configured) return true;
		
		return configured;

	}
	
	
	/**
	 *	skip the leading length prefix (0xff bytes) before passing the payload on.
	 */
	public boolean handlePacket(byte[] sample, int samplePos, int samplePacketEnd, int samplePacketIndex, int sampleNumber, int markerBit) {
		try {
			int auPos = samplePos + 1;
			int scanPos = samplePos;
			while((sample[scanPos++] & 0xff) == 0xff) auPos++;
			// Exceptions, including running past the array, are dropped, and true is returned
			// either way.
			if(sample[auPos] != 0 && samplePacketEnd - auPos > 128)
				channel.sendPacket(sample, auPos, samplePacketEnd, sampleNumber,  samplePacketIndex, markerBit);
		} catch(Exception e) {
		}

		return true;
	}
	
	
	
	private byte[][] outputSamples = new byte[1][];
	private int prefixLength = 9;
	public byte[][] handleSample(SampleBuffer sBuf, int offset) {
		prefixLength = bitstreamParser.parseInt(3, sBuf.getSample(), 0, 10, 5220);
		// A prefix length outside 0..16 falls back to no prefix.
		if(prefixLength < 0 || prefixLength > 16) prefixLength = 0;
		int headerLength = 1;
		// A payload longer than 255 bytes is written as 0xff plus the remainder, e.g. 300 bytes
		// give ff 2d.
		if(sBuf.getSampleLength() - prefixLength > 0xff) headerLength++;
		int totalLength = headerLength + (sBuf.getSampleLength()-prefixLength) + offset;
		outputSamples[0] = new byte[totalLength];
		System.arraycopy(sBuf.getSample(), prefixLength, outputSamples[0], offset+headerLength, sBuf.getSampleLength()-prefixLength);
		if(headerLength == 1)
			outputSamples[0][offset] = (byte) (sBuf.getSampleLength()-prefixLength);
		else {
			outputSamples[0][offset+0] = (byte) 0xff;
			outputSamples[0][offset+1] = (byte) (sBuf.getSampleLength()-prefixLength-0xff);
		}
		return outputSamples;
	}
}
