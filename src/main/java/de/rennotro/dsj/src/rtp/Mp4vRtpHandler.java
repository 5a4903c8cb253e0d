package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Receives and sends MPEG-4 video elementary streams over RTP, sending the stream config ahead of
 * the first frame.
 */
final class Mp4vRtpHandler extends RTPHandler {
	private int timeBase;
	
	private int packetCount = 0;
	
	private byte[] rawConfig, header;
	
	/**
	 * Doubled whenever a copy overruns it. The packet that overran is not resent.
	 */
	private byte[] outBuffer = new byte[32678];
	
	private boolean useRawConfig, configSeen, vopStarted;
	
	/**
	 * Creates a new RTP handler for MP4V.
	 * @param info the media type to fill in
	 * @param dest the channel that receives the parsed packets
	 */
	Mp4vRtpHandler(DSMediaType info, RTPChannel dest) {
		this.channel = dest;
		this.mediaType = info;
		configured = (mediaType.getWidth()!=0 && mediaType.getHeight()!=0) ? true : false;
		
		try {
			DSEnvironment.getVersionInfo();
			String regKey = "SOFTWARE\\GNU\\ffdshow"+(System.getProperty("os.arch").indexOf("64")!=-1 ? "64" : "");
			Registry.setAccessLevel(1);
			// Raw config is used when the decoder key is not accessible or its value is 0.
			// Otherwise, and on any exception, it stays off.
			if (DSEnvironment.getOSVersion()>=7) {
				if (Registry.isSubKeyAccessible(1, regKey, "mp4v") != 0)
					useRawConfig = true;
				else
					useRawConfig = (Registry.getSubKeyValue_Int(1, regKey, "mp4v") == 0);
			}
		} catch(Exception e) {}
		
		if (useRawConfig)
			mediaType.setFormatType(3);
		else
			mediaType.setFormatType(0);
		
		bitstreamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
	}

	/**
	 * Get any necessary codec info from SDP attribute string and fill in type struct.
	 * @param sp the SDP format parameters
	 */
	public void setSDPCodecInfo(String sp) {
		int profileLevelID = parseIntParam(sp, "profile-level-id");
		int end;
		
		if (sp.indexOf("config=") != -1) {
			if ((end = sp.indexOf(";", sp.indexOf("config=")+7)) != -1) {
				parseConfig(sp.substring(sp.indexOf("config=")+7, end));
			} else parseConfig(sp.substring(sp.indexOf("config=")+7));
		}
	}
	
	/**
	 * Parse the hex config string, fill in the config fields and set up the media type.
	 * @param raw the config as hex string
	 */
	private void parseConfig(String raw) {
		// Two hex digits per byte. A trailing odd digit is ignored.
		rawConfig = new byte[raw.length()/2];
		for (int i = 0; i<rawConfig.length; i++) {
			rawConfig[i] = (byte)Integer.parseInt(raw.substring(i<<1, (i<<1)+2), 16);
		}

		header = bitstreamParser.getHeader(16, rawConfig);
		
		// If no header is found, nothing is configured.
		if (header != null) {
			if (DSEnvironment.getDebugLevel()>3) bitstreamParser.parseInt(16, header, 0, header.length, -1);
			
			bitstreamParser.parseInt(16, header, 0, header.length, 4302);
			mediaType.setWidth(bitstreamParser.parseInt(16, header, 0, header.length, 4321));
			mediaType.setHeight(bitstreamParser.parseInt(16, header, 0, header.length, 4322));
			
			timeBase = bitstreamParser.parseInt(16, header, 0, header.length, 4318);
			int dur = bitstreamParser.parseInt(16, header, 0, header.length, 4319);
			if (dur == 1) {
				// Frame time in ms is 1000/fps. For example, 30000/1001 gives 29.97 fps, which is
				// 33 ms.
				float fps = (float)timeBase/(float)bitstreamParser.parseInt(16, header, 0, header.length, 4320);
				mediaType.setFrameTime((int)(1000f/fps));
			}
			
			try {
			
				int l = (useRawConfig ? rawConfig.length : bitstreamParser.parseInt(16, header, 0, header.length, 4323));
				// Limits the length to the bytes that were actually parsed.
				if (!useRawConfig && l>header.length) l = header.length;
				// The config is stored after 16 leading zero bytes.
				byte[] dsi = new byte[l+16];
				
				System.arraycopy(useRawConfig ? rawConfig : header, 0, dsi, 16, l);
				
				mediaType.setFormatBlock(dsi);
				
				DSJUtils.dump(5, "MP4V - sdp", dsi);
				
				configured = true;
				
			} catch(Exception e) { e.printStackTrace();}
		}
	}
	
	/**
	 * Returns the MIME type for this operation.
	 * @return "video/MP4V-ES"
	 */
	public String getMIMEType() {
		return "video/MP4V-ES";
	}

	/**
	 * Examine a new packet prior to buffering.
	 * 
	 * @param data The packet data to examine.
	 * @param len The packet data length.
	 * 
	 * @return true if the handler is configured
	 */
	public boolean prescan(byte[] data, int len) {
		if (configured) return true;
		
		byte[] header;
		if ((header = bitstreamParser.getHeader(16, data)) != null) {	
			this.header = header;
			bitstreamParser.parseInt(16, header, 0, header.length, -1);
			mediaType.setWidth(bitstreamParser.parseInt(16, header, 0, header.length, 4321));
			mediaType.setHeight(bitstreamParser.parseInt(16, header, 0, header.length, 4322));
			int l = bitstreamParser.parseInt(16, header, 0, header.length, 4323);
			if (l>header.length) l = header.length;
			
			byte[] dsi = new byte[l+16];
			System.arraycopy(header, 0, dsi, 16, l);
			mediaType.setFormatBlock(dsi);
			
			configured = mediaType.getWidth()>0 && mediaType.getHeight()>0;
			
		}
		return configured;
	}
	
	/**
	 * Examine a received full packet to possibly send parsed and processed contents to the
	 * RTPChannel.
	 * @param data The packet data array.
	 * @param offset The offset into the array, where packet data begins (after headers).
	 * @param len The length of actual packet data.
	 * @param seq The packet's sequence number as specified by the RTP header.
	 * @param timestamp The RTP timestamp for this packet.
	 * @param frameStart Frame flags passed on to the channel.
	 * 
	 * @return false if the packet was rejected.
	 */
	public boolean handlePacket(byte[] data, int offset, int len, 
			int seq, int timestamp, int frameStart) {
		if (headerSeen) return false;
		
		try {
			// Packets without a start code are skipped but still reported as accepted.
			if (!DSJUtils.MPEGStart(data, offset)) {
				DSJUtils.logln(2, "MP4, no startcode");
				return true;
			}
			
			// The config is sent only once, before the first packet that has a start code.
			if (packetCount++ == 0) {
				if (!useRawConfig) {
					System.arraycopy(header, 0, outBuffer, 0, header.length);
					channel.sendPacket(outBuffer, 0, header.length, timestamp, seq, frameStart);
				} else {
					System.arraycopy(rawConfig, 0, outBuffer, 0, rawConfig.length);
					channel.sendPacket(outBuffer, 0, rawConfig.length, timestamp, seq, frameStart);
				}
			}
			
			vopStarted = false;
			
			byte[] vopHeader;
			// A header in the first 32 bytes, or zero in the 2 bits after the start code, marks a
			// frame start.
			if ((vopHeader = bitstreamParser.getHeader(1, data, offset, 32)) != null || DSJUtils.getBits(data, (offset<<3)+32, 2) == 0) {
				configSeen = true;
				
				frameStart |= 1;
				
				if (!useRawConfig) {
					System.arraycopy(header, 0, outBuffer, 0, header.length);
					System.arraycopy(data, offset, outBuffer, header.length, len);
					
					channel.sendPacket(outBuffer, 0, header.length+len, timestamp, seq, frameStart);
				} else {
					channel.sendPacket(data, offset, len, timestamp, seq, frameStart);
				}
				
			} else {
				// Flag 4 is set on packets that arrive before any frame start.
				if (!configSeen) frameStart |= 4;
				channel.sendPacket(data, offset, len, timestamp, seq, frameStart);
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			outBuffer = new byte[outBuffer.length<<1];
		} catch(Exception e) { e.printStackTrace();}
		
		return true;
	}
	
	public byte[][] handleSample(SampleBuffer sample, int offset) {
		// split the sample into fragments of at most 1436 bytes
		byte[][] samples = new byte[sample.getSampleLength()/1436+1][];
		
		int p = 0;
		
		for (int i = 0; i<samples.length; i++) {
			int sl = Math.min(sample.getSampleLength()-p, 1436);
			samples[i] = new byte[sl+offset];
			System.arraycopy(sample.getSample(), p, samples[i], offset, sl);
			p += sl;
		}
		
		return samples;
	}
}
