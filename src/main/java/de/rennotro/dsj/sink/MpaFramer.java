package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Parser to dice MPEG audio into frames
 */
final class MpaFramer extends Packetizer {
	
	private byte[] headerBytes;
	private BitstreamParser parser;

	/**
	 * Holds the bytes of a frame that spans sample boundaries; bufferFill counts how many are
	 * held.
	 */
	private byte[] frameBuffer = new byte[1024];
	
	/**
	 * Stays -1 until a header that matches the stream's sample rate and channel count has been
	 * seen. While it is negative, a sample without a usable header is dropped.
	 */
	private int frameSize = -1;
	private int copyOffset = -1;
	private int headerStart;
	private int lastSampleTime, previousFrameSize;
	private int bufferFill=0;
	private int bitrate, headerCount, bitrateChanges;
	
	MpaFramer(DSMediaType mt, JSink sink) {
		this.sink = sink;
		mediaType = mt;
		parser = BitstreamParser.createForType(BitstreamParser.MPA);
	}
	
	/**
	 * {@inheritDoc}
	 * <br>This implementation applies basic header recognition to identify frames properly and
	 * dices/complements sample-boundary crossing ones with relevant information from previous data.
	 * It can be fooled, but provides a somewhat more robust alternative to
	 * rigidly following the supplied sample boundaries.
	 */
	final void feed(SampleBuffer s) {
		try {
			byte[] data = s.getSample();
			int len = s.getSampleLength();
			int sampleTime = s.getSampleTime();
			s.getSampleFlags();
			int duration = s.getDeltaTime();
			// Falls back to the gap between sample start times when the source gives no duration.
			if(duration == 0) duration = sampleTime-lastSampleTime;
			if(len <= 0) return;
			
			headerStart = parser.getNextHeaderStart(30, data, 0, len);
			
			if(headerStart == 0) {
				headerBytes = parser.getHeader(31, data, 0, 12);
				
				// watch the bitrate of the first headers to detect VBR streams
				if(headerBytes != null && headerCount++ < 500) {
					int tb = parser.parseInt(30, headerBytes, 0, 4, 3004);
					// A change is only counted after the first header. Three changes end the check
					// early by pushing headerCount to its limit.
					if(bitrate > 0 && tb != bitrate) {
						bitrateChanges++;
						if(bitrateChanges > 2) {
							headerCount = 500;
							DSJUtils.logln(5, "MPAFramer - numerous bitrate changes in header: VBR");
						}
					}
					bitrate = tb;
				}
				
				// Resetting headerStart here keeps a non-matching header from taking the
				// direct-send path below.
				if(headerBytes != null && isMatchingHeader(headerBytes)) {
					int fs = parser.parseInt(30, headerBytes, 0, 4, 3011);
					if(fs > 0) frameSize = fs;
					DSJUtils.dump(7, "mpa, frameSize: "+frameSize+" "+len, headerBytes, 0, 4);
					copyOffset = -1;
					bufferFill = 0;
				} else
					headerStart = -1;
					
			} else if(frameSize < 0) {
				if(headerStart < 0)
					return;
				
				byte[] header = parser.getHeader(31, data, headerStart, 8);
				if(header != null && isMatchingHeader(header)) {
					int fs = parser.parseInt(30, data, headerStart, 6, 3011);
					if(fs > 0) frameSize = fs;
					copyOffset = -1;
					DSJUtils.logln(7, "error caught, copyPos: "+copyOffset+" frameSize "+frameSize+" "+len);
					bufferFill = 0;
				} else return;
				
			} else {
				copyOffset = 0;
			}
			DSJUtils.logln(7, "Time: "+sampleTime+" Length: "+len+" header at "+headerStart+" frameSize: "+frameSize);
			
			// sample boundary equals frame boundary, so send off directly
			if(headerStart == 0 && len == frameSize) {
				// A repeated sample time is treated as a duplicate and dropped. Time 0 is exempt.
				if(sampleTime == lastSampleTime && sampleTime > 0) return;
				if(!sink.acceptSample(new JSampleBuffer(mediaType, s.getSample(), frameSize, sampleTime, 0, duration, 1)))
				{
					// On rejection the frame size is cleared, so the next sample must resync on a
					// header.
					frameSize = -1;
					lastSampleTime = sampleTime;
					return;
				}
				bufferFill = 0;
				copyOffset = 0;
				lastSampleTime = sampleTime;
				try { Thread.currentThread().sleep(1);} catch(InterruptedException ie) {}
				
				return;
			}
			
			//might be missing header or have more than one frame. If the former we have to find one...
			headerStart = 0;
			headerBytes = null;
			while(headerBytes == null && headerStart >= 0) {
				
				headerStart = parser.getNextHeaderStart(30, data, headerStart, len);
				if(headerStart < 0) {
					DSJUtils.dump(6, data, 0, len);
					break;
				}
				
				headerBytes = parser.getHeader(31, data, headerStart, len);
				if(headerBytes != null && isMatchingHeader(headerBytes)) {
					int fs = parser.parseInt(30, headerBytes, 0, 4, 3011);
					if(fs > 0) frameSize = fs;
					break;
				} else {
					headerBytes = null;
					headerStart++;
				}
			}
			
			// we still hope we have a frame header;)
			if(headerStart > 0) {
				ensureCapacity(bufferFill+headerStart);
				System.arraycopy(data, 0, frameBuffer, bufferFill, headerStart);
				
				// Keeps accumulating while the buffered bytes are fewer than both frame sizes and
				// the frame size grew. Example: previous 417, current 418, 300 buffered, so it
				// waits.
				if(bufferFill+headerStart < frameSize && previousFrameSize < frameSize && (bufferFill+headerStart) < previousFrameSize) {
					DSJUtils.logln(7, "missing "+(frameSize-(bufferFill+headerStart)));
					bufferFill += headerStart;
					return;
				}
				
				sink.acceptSample(new JSampleBuffer(mediaType, frameBuffer,  bufferFill+headerStart, sampleTime, 0, duration, 1));
				
				bufferFill=0;
				// The bytes from the header onward begin the next frame.
				ensureCapacity(len-headerStart);
				System.arraycopy(data, headerStart, frameBuffer, 0, len-headerStart);
				bufferFill = len-headerStart;
			
			} else if(headerStart == 0) { // else be optimist - position is not marker...split and send
				
				int offset = 0, cl;
				while(offset < len) {
					cl = Math.min(len-offset,frameSize);
					ensureCapacity(bufferFill+cl);
					System.arraycopy(data, offset, frameBuffer, bufferFill, cl);
					bufferFill += cl;
					
					// Only a full frame is sent; a shorter tail stays in frameBuffer for the next
					// sample.
					if(cl == frameSize) {
						// Each further frame in the same sample is stamped one duration later.
						// Example: time 1000 and duration 26 give 1000, 1026, 1052.
						if(offset > 0) sampleTime += duration;
						sink.acceptSample(new JSampleBuffer(mediaType, frameBuffer,  frameSize, sampleTime, 0, duration, 1));
						bufferFill = 0;
					}
					
					offset += cl;
				}
			} else { //no header - just tack on
				ensureCapacity(bufferFill+len);
				System.arraycopy(data, 0, frameBuffer, bufferFill, len);
				bufferFill += len;
			}
			
			previousFrameSize = frameSize;
			lastSampleTime = sampleTime;
		} catch(Exception e) { e.printStackTrace();}
	}
	
	private void ensureCapacity(int needed) {
		if(needed > frameBuffer.length) {
			byte[] nb = new byte[Math.max(needed, frameBuffer.length*2)];
			System.arraycopy(frameBuffer, 0, nb, 0, bufferFill);
			frameBuffer = nb;
		}
	}
	
	/**
	 * 
	 * @param header		the bytes to analyze
	 * @return				whether the header provided matches the stream
	 */
	private boolean isMatchingHeader(byte[] header) {
		
		if (parser.parseInt(30, header, 0, 4, 3006) != mediaType.getSampleRate())
			return false;

		if (parser.parseInt(30, header, 0, 4, 3009) != mediaType.getNumChannels())
			return false;

		return true;
	}
}
