package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

/**
 * Receives and sends AAC as RTP MPEG4-GENERIC payload. Each packet starts with a 16-bit
 * AU-headers-length in bits, then one AU header (size, index) per access unit, then the AUs. When
 * maxDisplacement is above 0, interleaved AUs are put back in order.
 */
final class AacRtpHandler extends RTPHandler {
	private int sizeLength, indexLength, indexDeltaLength;
	private int jumpCount;
	
	private int auCount = 0, maxDisplacement = -1, currentDisplacement = -1, sentCount;
	private int baseTimestamp, lastPacketTimestamp;
	
	private int lastRtpTime;
	
	private int packetCount;
	private boolean cDuration, sampleRateChanged;
	
	private Vector bufs;
	
	/**
	 * Indexed by the 4-bit sampling frequency index of the config. Indices 13 to 15 map to 0.
	 */
	private final int[] sampleRates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };
	
	/**
	 * Creates a new RTP handler for AAC.
	 * @param info the media type to fill in
	 * @param dest the channel that receives the parsed packets
	 */
	AacRtpHandler(DSMediaType info, RTPChannel dest) {
		this.channel = dest;
		this.mediaType = info;
		configured = (mediaType.getFormatBlockSize() != 0) ? true : false;
		// The AU-headers-length field takes 2 bytes.
		headerSize = 2;
		bitstreamParser = BitstreamParser.createForType(BitstreamParser.AAC);
	}
	
	/**
	 * Get any necessary codec info from SDP attribute string and fill in type struct.
	 * @param sp the SDP format parameters
	 */
	public void setSDPCodecInfo(String sp) {
		boolean cfgRedist = sp.indexOf("AAC-lbr") != -1;
		boolean cfgCopy = sp.indexOf("AAC-hbr") != -1;
		
		cDuration = sp.indexOf("constantDuration") != -1 && sp.indexOf("maxDisplacement") != -1;
		boolean useConstantSize = sp.indexOf("constantSize") != -1;
		
		sizeLength = parseIntParam(sp, "sizelength");
		indexLength = parseIntParam(sp, "indexlength");
		indexDeltaLength = parseIntParam(sp, "indexdeltalength");
		
		int profileID = parseIntParam(sp, "profile-level-id");
		
		// The 7 skipped characters are "config=". Only the value up to the next ';' is kept.
		sp = sp.substring(sp.indexOf("config=")+7);
		
		if (sp.indexOf(";")>0)
			sp = sp.substring(0, sp.indexOf(";"));
		
		byte[] cfg = hexToBytes(sp);
		
		// The index spans the low 3 bits of byte 0 and the top bit of byte 1. For example, 0x12
		// 0x10 gives (2<<1)|0 = 4, which is 44100.
		int sr = (((cfg[0]&0x7)<<1) | ((cfg[1]&0xff)>>7));
		// Compared before the rate is overwritten. handlePacket reads this flag when judging
		// timestamp jumps.
		sampleRateChanged = mediaType.getSampleRate() != sampleRates[sr];
		
		mediaType.setSampleRate(sampleRates[sr]);
		mediaType.setFormatBlock(cfg);
		configured = true;
	}
	
	/**
	 * Returns the MIME type for this payload format.
	 * @return "audio/MPEG4-GENERIC"
	 */
	public String getMIMEType() {
		return "audio/MPEG4-GENERIC";
	}
	
	/**
	 * Examine a new packet prior to buffering. Try to find the max. AU values
	 * and calculate constant duration delay table, in cases where this is to be used.
	 * 
	 * @param data The packet data to examine.
	 * @param len The packet data length.
	 * 
	 * @return true if the handler is configured
	 */
	public boolean prescan(byte[] data, int len) {
		// A value of -1 means the interleave depth is not yet known. After a successful scan this
		// block is skipped.
		if (maxDisplacement<0) {
			int hlen = DSJUtils.getBits(data, 0, 16);
			if (len < hlen) return false;
			
			// One AU header is sizeLength+indexLength bits, so the SDP must give a non-zero sum.
			// For example, 64 bits with 13+3 gives 4 AUs.
			auCount = hlen/(indexLength+sizeLength);
			if (auCount > 10) {
				DSJUtils.logln(3, "AAC, invalid number of AUs: "+auCount);
				return false;
			}
			if ((indexLength > 0 || indexDeltaLength > 0)) {
				int offset = 16;
				
				for (int i = 0; i<auCount; i++) {
					offset += sizeLength;
					maxDisplacement = Math.max(maxDisplacement, DSJUtils.getBits(data, offset, indexLength));
					offset += indexLength;
				}
				
				// the interleave pattern spans at most as many packets as there are AUs in one packet
				if (maxDisplacement >= auCount) {
					DSJUtils.logln(3, "AAC, invalid AU displacement: "+maxDisplacement);
					maxDisplacement = -1;
					return false;
				}
			}
		}
		
		// The de-interleave table has (maxDisplacement+1)^2 slots. For example, 2 gives 9 buffers.
		if (maxDisplacement>0) {
			cDuration = true;
			bufs = new Vector();
			
			for (int i = 0; i<((maxDisplacement+1)*(maxDisplacement+1)); i++) {
				bufs.add(new AuBuffer(500));
			}
		}
		
		return configured;
	}
	
	/**
	 * Notification about stream events. Event type 10 resets the last RTP time.
	 * @param type The event type.
	 * @param len Unused.
	 */
	public void notifyStreamEvent(int type, int len) {
		if (type == 10) {
			// -1 marks that there is no previous frame time.
			lastRtpTime = -1;
		}
	}

	/**
	 * Called for every byte that arrives to allow searching for embedded headers and payload changes.
	 * @param buf The packet data array.
	 * @param cur The expected current offset into the data array.
	 * @return The new packet data offset.
	 */
	public int checkForHeader(byte[] buf, int cur) {
		// Fires once, when the read position reaches packet end plus the 2-byte header. It rewinds
		// cur and clears packetLength.
		if ((packetLength > 0) && (cur == packetLength+headerSize)) {
			int head = DSJUtils.getBits(buf, packetLength, 16);
			int nAU = (head/16);
			
			if (sizeLength > 0)
				nAU = DSJUtils.getBits(buf, packetLength+16, sizeLength);
			
			cur = (packetLength-1);
			packetLength = -1;
		}
		
		return cur;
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
		int ts, ah, p, p4 = 0;
		
		try {
			// Capped so the counter cannot overflow.
			if (packetCount<50) packetCount++;
			
			ah = DSJUtils.getBits(data, offset, 16);
			// AU data starts after the 2-byte length field and ah/8 header bytes. For example,
			// ah=16 gives offset+4.
			p = offset+2+(ah/8);
			
			auCount = ah/(indexLength+sizeLength);
			if (auCount > 10) {
				DSJUtils.logln(3, "AAC, invalid number of AUs: "+auCount);
				return false;
			}
			if (len < ah/8) return false;
			
			int lentab = 0;
			// The first AU header starts 16 bits into the payload.
			int tbit = (offset<<3)+16;
			// The sum of all AU sizes in bytes, checked against len before any AU is sent.
			for (int i = 0; i<auCount; i++) {
				lentab += DSJUtils.getBits(data, tbit, sizeLength);
				tbit += sizeLength+indexLength;
			}
			
			int lbit = (offset<<3)+16;
			
			int displacement = 0;
			if (cDuration) {
				int rtpTimeStampSpan = timestamp-lastPacketTimestamp;
				lastPacketTimestamp = timestamp;
				
				// A gap larger than one frame delta starts a new interleave group.
				// currentDisplacement is forced to the maximum so the step below wraps to 0 and
				// resets sentCount.
				if (rtpTimeStampSpan > channel.getRTPTimeStampDelta()) {
					if (currentDisplacement != maxDisplacement) {
						currentDisplacement = maxDisplacement;
					}
					baseTimestamp = timestamp;
				}
				
				// Across packets of a group the step runs 0, 1 … maxDisplacement. The last step
				// flushes the buffers.
				if (currentDisplacement<maxDisplacement) {
					currentDisplacement ++;
					displacement = currentDisplacement;
				} else {
					currentDisplacement = 0;
					sentCount = 0;
				}
			}
			
			if (lentab > len) {
				return false;
			}
			
			for (int i = 0; i<auCount; i++) {
				p4 = DSJUtils.getBits(data, lbit, sizeLength);
				
				if (cDuration) {
					int idx = DSJUtils.getBits(data, lbit+sizeLength, indexLength);
					
					// Each further AU in a packet lies maxDisplacement+1 slots later. With a
					// maximum of 2 and step 1, AUs 1 and 2 go to slots 4 and 7.
					if (i>0) displacement += (maxDisplacement+1);
					
					switch (i) {
					case 0:
						// Interleaved AUs get synthetic timestamps: baseTimestamp plus sentCount
						// frame deltas.
						channel.sendPacket(data, p, p+p4, baseTimestamp+sentCount*channel.getRTPTimeStampDelta(), seq, frameStart);
						sentCount++;
						// try to send pending packets
						if (data[p]!=33 && data[p-1] == 33) p--;
						if (currentDisplacement == maxDisplacement) {
							// Flushes slots maxDisplacement+1 through 2*maxDisplacement. With 2,
							// those are slots 3 and 4.
							for (int j = maxDisplacement+1; j<maxDisplacement+1+maxDisplacement; j++) {
								AuBuffer dbl = (AuBuffer)bufs.get(j);
								channel.sendPacket(dbl.getData(), 0, dbl.getLength(), baseTimestamp+sentCount*channel.getRTPTimeStampDelta(), seq, 0);
								sentCount++;
							}
						}
						break;
					default:
						if (currentDisplacement<maxDisplacement) {
							AuBuffer dbl = (AuBuffer)bufs.get(displacement);
							
							if (data[p]!=33 && data[p-1] == 33) p--;
							dbl.copyFrom(data, p, p+p4);
						} else {
							if (data[p]!=33 && data[p-1] == 33) p--;
							
							channel.sendPacket(data, p, p+p4, baseTimestamp+sentCount*channel.getRTPTimeStampDelta(), seq, frameStart);
							sentCount++;
							
							// SEND THEM
							if (i<auCount) {
								// Flushes every later slot except the final one. With 9 slots, the
								// flush ends at slot 7.
								for (int j = displacement+1; j<bufs.size()-1; j++) {
									AuBuffer dbl = (AuBuffer)bufs.get(j);
									channel.sendPacket(dbl.getData(), 0, dbl.getLength(), baseTimestamp+sentCount*channel.getRTPTimeStampDelta(), seq, 0);
									sentCount++;
									
								}
								
							}
						}
						
						break;
					}
					
					lbit += sizeLength+indexLength;
					p += p4;
				} else {
					// Falls back to 1024 ticks per AU when the channel delta is outside 0 to 2048.
					int d, delta = (channel.getRTPTimeStampDelta()>=0 && channel.getRTPTimeStampDelta()<=2048)
							? channel.getRTPTimeStampDelta() : 1024;
					
					// Each AU is timed i deltas after the packet timestamp. For example,
					// 1000+2*1024 = 3048. A ts of 0 skips the backwards check.
					if ((ts = timestamp+i*delta) != 0 && ts<lastRtpTime) {
						// drop the frame if the RTP time has not gone forward since the last frame
						DSJUtils.logln(4, "AAC RTP time went backwards, dropping "+ts
								+"  "+lastRtpTime+" "+channel.getRTPTimeStampDelta());
						return false;
					} else if (ts>0 && Math.abs((d = ts-lastRtpTime)-delta)>80) {
						DSJUtils.logln(4, "AAC RTP timejump "+ts
								+"  "+lastRtpTime+" "+Math.abs(d-delta)+"  "+delta);
						
						// After more than 10 jumps of exactly 2048 early in a stream whose rate
						// changed, the channel switches to a fixed 2048 interval. jumpCount is
						// never reset.
						if (ts-lastRtpTime==2048 && seq<20 && sampleRateChanged) {
							if (++jumpCount > 10) channel.useFixedInterval(2048);
						}
						
						if (seq<20) channel.removeStaleSamples(ts);
						
						// A jump right after a reset rejects the packet before lastRtpTime is
						// updated.
						if (lastRtpTime<0) return false;
					}
					lastRtpTime = ts;
					
					if (p+p4 > len) return false;
					// only frames with a non-zero first byte and more than 48 bytes are passed on
					if (data[p] != 0 && p4 > 48) {
						channel.sendPacket(data, p, p+p4, ts, seq, frameStart);
					}
					
					lbit += sizeLength+indexLength;
					p += p4;
				}
			}
			
			return true;
		} catch(Exception e) { e.printStackTrace();}
		return true;
	}
	
	/**
	 * @return the size (in number of AUs) of the table of contents for this frame.
	 */
	final int getAuCount() { 
		// Never less than 1.
		return auCount <= 0 ? 1 : auCount;
	}
	
	private byte[][] outputSamples = new byte[1][];
	private int headerLength = 9;
	private byte[] sampleBuffer = new byte[1500];
	private int fragmentCount = 2;
	private int fragmentIndex = 0;
	private int writeOffset;
	
	public byte[][] handleSample(SampleBuffer sample, int offset) {
		headerLength = bitstreamParser.parseInt(3, sample.getSample(), 0, 10, 5220);
		// Header lengths outside 0 to 16 are treated as no header to strip.
		if (headerLength<0 || headerLength>16) headerLength = 0;
		
		int sl = sample.getSampleLength()-headerLength;
		if (fragmentCount == 1) {
			outputSamples[0] = new byte[4+sample.getSampleLength()-headerLength+offset];
			
			DSJUtils.writeShort((short)(0x10), outputSamples[0], offset);
			// 0x10 is one 16-bit AU header. The size fills its top 13 bits, for example 300 bytes
			// gives 2400.
			DSJUtils.writeShort((short)(sl<<3), outputSamples[0], offset+2);
			
			System.arraycopy(sample.getSample(), headerLength, outputSamples[0], offset+4, sl);
			return outputSamples;
		}
		
		if (fragmentIndex == 0) {
			// AU data starts after the length field and one 2-byte header per fragment.
			writeOffset = offset+2+2*fragmentCount;
		}
		
		DSJUtils.writeShort((short)(0x10*fragmentCount), sampleBuffer, offset);
		DSJUtils.writeShort((short)(sl<<3), sampleBuffer, offset+2+2*fragmentIndex++);
		// Grows the buffer, keeping the bytes written so far.
		if (writeOffset+sl > sampleBuffer.length) {
			byte[] grown = new byte[writeOffset+sl];
			System.arraycopy(sampleBuffer, 0, grown, 0, writeOffset);
			sampleBuffer = grown;
		}
		System.arraycopy(sample.getSample(), headerLength, sampleBuffer, writeOffset, sl);
		
		writeOffset += sl;
		
		// Returns null until fragmentCount samples have been collected.
		if (fragmentIndex == fragmentCount) {
			outputSamples[0] = new byte[writeOffset];
			System.arraycopy(sampleBuffer, 0, outputSamples[0], 0, writeOffset);
			fragmentIndex = 0;
			return outputSamples;
		}
		
		return null;
	}
}
