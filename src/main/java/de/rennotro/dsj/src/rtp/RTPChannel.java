/*
 * Holds the state of one RTP stream, for receiving into a source filter or sending from a sink. On
 * the receiving side, prepareNextPacket is called per packet with its timestamp and sequence
 * number, and read or blockRead collect the payload into dataBuffer. When the stream time changes,
 * the buffered frame goes to handleAndSend. That method lets the handler prescan the media type,
 * waits until checkDeltaTime finds a stable timestamp increment, asks the source to create the
 * filter, and from then on hands packets to the handler. sendPacket queues samples as startup
 * samples until the filter's graph is active, then converts timestamps to milliseconds and puts
 * them in. On the sending side, setMediaType and then setClockRate must precede handleSample,
 * which writes RTP headers into the handler's packets. A 15 second watchdog reports failure unless
 * a packet arrives first.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.RTPSource;
import de.rennotro.dsj.src.Source;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * One RTP stream of a session.
 *<p>
 * On the receiving side, packets are collected and handed to an RTPHandler chosen for the stream's media type,
 * which prepares the payload for a CompressedJavaSource.
 *</p>
 *<p>
 * On the sending side (JSink), samples are split into packets and given RTP headers.
 *</p>
 */
public class RTPChannel {
	/**
	 * Set only by the receiving constructor, so it is null on a sending channel; the receive paths
	 * call it without checks.
	 */
	private Source source;
	private JSink sink;
	private DSMediaType mediaType;
	private CompressedJavaSource sourceFilter;
	private RTPHandler handler;
	/**
	 * Samples held in order until the graph is active; codec data, when present, is inserted at
	 * index 0.
	 */
	private Vector startupSamples = new Vector();
	/**
	 * One-shot task started by the receiving constructor and cancelled by the first packet through
	 * cancelWatchdog; it is null on a sending channel.
	 */
	private WatchdogTask timeoutTask;
	private SampleBuffer codecData;

	/**
	 * rtpTimeOffset stays -1 until the first packet, whose timestamp then becomes stream time 0;
	 * seqBase is the first received sequence number, or on a sending channel a random start that
	 * grows by one per packet.
	 */
	private int timeDelta, rtpTimeOffset = -1 ,rtpTimestamp, ssrc = -1, seqBase=-1, bufferedBytes, timestampOffset, packetFlags, deltaCount, pendingBytes, validDeltaTime=-1;
	/**
	 * timeMode below 2 converts timestamps by clockRate; 2 or more converts them by the measured
	 * frame increment. averageWindow is the number of deltas checkDeltaTime averages.
	 */
	private int clockRate=90000, timeMode, stableCount, frameTicks=-1, averageWindow = 18, prevDelta, deltaSum=0, prevRtpTime, prevTime, prevTransit, prevArrival, jitter, jitterOffset;
	private int negDeltaCount, lastSentTime=-1, seekOffset, lastRtpTime, minDeltas = 5, sampleCount, forcedInterval = -1, bufferedTime, packetCount, transit, liveOffset, arrivalTime, statCount = 1;
	private float frameRate;
	/**
	 * Per-frame timestamp increment in clock ticks, found by checkDeltaTime when receiving and set
	 * per sample by handleSample when sending; -1 until then.
	 */
	private int rtpTimeStampDelta = -1;
	/**
	 * Sized by setMediaType from the major type; it stays null for other major types.
	 */
	private byte[] dataBuffer;
    /**
     * Filled by prepareNextPacket and averaged and cleared by getStatistics.
     */
    private long cumulativeJitterError, lastSenderTime, lastReceiveTime;
    /**
     * One more than the number of samples the handler returned no packets for since the last
     * packet was written; handleSample multiplies the timestamp step by it.
     */
    private int skipCount = 1;
    private String trackId;
    private boolean timingChecked, timedOut;
    private int payloadType, channelNr;
    /**
     * The interleaved channel ids stay -1 until setInterleavedChannels is called.
     */
    private int lastSeqNumber, interleavedRtp=-1, interleavedRtcp=-1, seqWrapCount, outOfOrderCount;
    private boolean closed, constantRate, watchdogCancelled;

    /**
     * Runs once, 15 seconds after the receiving constructor schedules it, and reports failure
     * through reportFailure unless cancelWatchdog ran first.
     */
    private final class WatchdogTask extends TimerTask {
    	private RTPChannel c;
    	private WatchdogTask(RTPChannel c) {
    		this.c = c;
    	}

    	public final void run() {
   			RTPChannel.reportFailure(c,
   										1,
   										"No data received for 15 seconds, giving up");
    	}
    }

    /**
     * Empty constructor
     */
    RTPChannel() { }

    /**
     * Each receiving channel starts its own Timer for the watchdog; lastReceiveTime, stamped here,
     * is the base from which hasTimedOut measures.
     */
    public RTPChannel(Source source, String trackId, int payloadType, int channelNr) {
		this.source = source;
		this.trackId = trackId;
		this.payloadType = payloadType;
		this.channelNr = channelNr;
		lastReceiveTime = System.currentTimeMillis();
		timeoutTask = new WatchdogTask(this);
		new Timer().schedule(timeoutTask, 15000);
    }

    /**
     * Picks a random SSRC in [0, Integer.MAX_VALUE) and a random first sequence number in [0,
     * 65535]; no watchdog is created, which is why close wraps its cancel in a try.
     */
    public RTPChannel(JSink sink, String trackId, int payloadType, int channelNr) {
		this.sink = sink;
		this.trackId = trackId;
		this.payloadType = payloadType;
		this.channelNr = channelNr;
		ssrc = (int)(Math.random()*Integer.MAX_VALUE);
		seqBase = (int)(Math.random()*65536);
    }

    /**
     * closed makes read ignore any further bytes; each step sits in its own try so a failing
     * filter shutdown still lets the watchdog be cancelled.
     */
    public void close() {
    	DSJUtils.logln(5, "closing RTPChannel " + channelNr);
    	try {
    		closed = true;
    		if(sourceFilter != null) sourceFilter.shutDown(true);
    		if(handler != null) handler.headerSeen= true;
    	} catch(Exception e) {
    		DSJUtils.logln("RTPChannel.close: " + e.toString());
    	}
 
    	try {
    	    this.timeoutTask.cancel();
    	} catch(Exception e) { }
    }

    /**
     * Must be called before any packet or sample is handled, since it creates dataBuffer and the
     * handler; it throws DSJException with E_NO_HANDLER when RTPHandler.forMediaType finds none.
     */
    public void setMediaType(DSMediaType mediaType) {
    	this.mediaType = mediaType;
    	if(this.mediaType.getMajorType() == DSMediaType.MT_VIDEO) {
    		dataBuffer = new byte[192000];
    	} else if(this.mediaType.getMajorType() == DSMediaType.MT_AUDIO) {
    		dataBuffer = new byte[8192];
    	} else if(this.mediaType.getMajorType() == DSMediaType.MT_STREAM) {
    		dataBuffer = new byte[16384];
    	}

    	if((handler = RTPHandler.forMediaType(mediaType, this)) == null) {
    		throw new DSJException("Failed to load RTPHandler for subtype: " + mediaType.getSubType() + "\n" + this,
    				   		    DSJException.E_NO_HANDLER);
    	}
    	DSJUtils.logln(4, "created Handler for: " + mediaType.toString() + " " + handler);
    	// Reads clockRate as it is now, so calling setClockRate afterwards does not change this
    	// choice; fewer deltas are then needed before timing is measured.
    	if(mediaType.getMajorType() == DSMediaType.MT_VIDEO && clockRate < 90000) {
    		minDeltas = 3;
    	}
    	// With a live source checkDeltaTime starts measuring from the first nonzero delta.
    	if(source != null && source.isLive()) minDeltas = 0;
    }

    /**
     * Calls made before setMediaType are ignored because no handler exists yet.
     */
    public void setSDPCodecInfo(String info) {
    	if(handler == null) return;
    	handler.setSDPCodecInfo(info);
    }

    /**
     * On a sending channel timeDelta is the frame time in ms times the ticks per ms; for example a
     * 40 ms frame at 90000 Hz gives 40 * 90 = 3600. Subtypes 255 and 256 always step 1024. The
     * first timestamp is random and is returned so the caller can announce it.
     */
    public int setClockRate(int clockRate) {
    	this.clockRate = clockRate;
    	if(sink != null) {
    		if(mediaType.getSubType() == 255 || mediaType.getSubType() == 256) {
    			timeDelta = 1024;
    		} else {
				timeDelta = mediaType.getFrameTime() * (int)(this.clockRate/1000f);
    		}
			// Steps just below 6000 ticks are rounded up to 6000.
			if(timeDelta > 5900 && timeDelta < 6000) timeDelta = 6000;
    		DSJUtils.logln(4, "RTSPSink clock rate: " + this.clockRate + " delta: " + timeDelta);
    		timestampOffset = (int)(Math.random()*Integer.MAX_VALUE);
    		rtpTimestamp = timestampOffset;
    	}
    	// Used by sendPacket to turn ticks into milliseconds; at 90000 Hz one tick is about 0.0111
    	// ms.
    	msPerTick = 1000f/this.clockRate;
    	return rtpTimestamp;
    }

    /**
     * A senderTime of -1 means no sender time and leaves all values unchanged. The first call,
     * while arrivalTime is 0, chooses jitterOffset so transit starts at 0. Example: packetCount 10
     * and timestamp 1000 give jitterOffset 990 and transit 0; a next call with packetCount 11 and
     * timestamp 1005 gives transit 4 and jitter 256 * 4 / 5 = 204.
     */
    final void updateJitter(long senderTime, long receiveTime, int packetTimestamp, int nextPacketTimestamp) {
        if(senderTime == -1) {
			return;
        }

		lastSenderTime = senderTime;
	
		if(arrivalTime == 0) {
		    jitterOffset = packetTimestamp-packetCount;
		}
	
		arrivalTime = packetTimestamp;
		transit = arrivalTime-(packetCount+jitterOffset);
	
		// A zero step in either value would divide by zero or carry no information, so jitter
		// becomes 0.
		if(transit - prevTransit !=0 && arrivalTime  - prevArrival != 0) {
            jitter = (int)((256f*((float)(transit - prevTransit)/ (arrivalTime  - prevArrival))));
		} else {
		    jitter = 0;
		}
	
		prevTransit = transit;
		prevArrival = arrivalTime;
    }

    /**
     * Returns transit, jitter, arrival timestamp, last sequence number, wrap count, mean jitter
     * error and last sender time, in that order. statCount restarts at 1, so the divisor is never
     * zero.
     */
    public long[] getStatistics() {
        long jitterErr = cumulativeJitterError / statCount;
        statCount = 1;
        cumulativeJitterError = 0;

		return new long[] {	transit,
							jitter,
							arrivalTime,
							lastSeqNumber,
							seqWrapCount,
							jitterErr,
							lastSenderTime };
    }

    public DSMediaType getMediaType() { return mediaType; }

    public CompressedJavaSource getSourceFilter() { return sourceFilter; }

    public String getTrackID() { return trackId; }

    public int getPayloadType() { return payloadType; }

    public int getChannelNr() { return channelNr; }

    public int getSSRC() { return ssrc; }

    public void setSSRC(int ssrc) {
       this.ssrc = ssrc;
       DSJUtils.logln(4, "RTPChannel idx " + channelNr + ", set ssrc: " + this.ssrc);
    }

    public void setInterleavedChannels(int c1, int c2) {
        interleavedRtp = c1;
        interleavedRtcp = c2;
        DSJUtils.logln(4, "RTPChannel idx " + channelNr + ", set interleaved channels: " + interleavedRtp + ", " + interleavedRtcp);
    }

    public int getInterleavedChannel(boolean rtp) {
        if(rtp) return interleavedRtp;
        return interleavedRtcp;
    }

    public void setTimeStampSource(RTPChannel rChan) { }

    /**
     * Later packets continue from the last stream time instead of restarting at 0.
     */
    public void setSeekOffset() {
		seekOffset = lastRtpTime;
    }

    /**
     * Resetting rtpTimeOffset makes the next packet the new timestamp base, and seekOffset shifts
     * its time to continue from lastRtpTime; the handler gets stream event 10 with the position,
     * and failures there are ignored.
     */
    public void seekTo(int pos) {
    	seekOffset = lastRtpTime;
		lastSentTime = -1;
		rtpTimeOffset = -1;
		try {
			handler.notifyStreamEvent(10, pos);
		} catch(Exception e) {}
    }

    /**
     * Takes stream time, length, sequence number and marker of the next packet.
     * When the stream time changes, the buffered sample is handed on.
     */
	public void prepareNextPacket(int rtpTimestamp, int sampleLength, int sequenceNumber, boolean marker) {
		int sampleTime = -1, sequenceCount;
		// Each call counts one packet and cancels the watchdog on the first call.
		packetCount++;
		if(watchdogCancelled == false) this.cancelWatchdog();

		// This argument combination marks end of stream: a one-byte sample with flags 128 is put
		// 10 ticks after the last stream time, and sourceFilter must already exist.
		if(sampleLength == -1 && sequenceNumber == -1 && marker == false) {
			DSJUtils.logln(3, "RTPChannel: received EOS sample");
			try {
    			sourceFilter.putSample(new JSampleBuffer(new byte[1],-1,-1, lastRtpTime+10, (lastSeqNumber + 1) - seqBase, -1, 128));
			} catch(Exception e) { System.err.println("RTPChannel - cant send eof"); }
			return;
		}
		if(sequenceNumber > 1 && sequenceNumber <= lastSeqNumber) {
			DSJUtils.logln(2,
							mediaType.getMajorType() + " - warning, wrong / bwd. seqNumbers: " +
							sequenceNumber + " - " + lastSeqNumber );
		}

		// The first sequence number seen becomes the base, and sequenceCount is the distance from
		// it, corrected by 65535 once the counter has wrapped below the base.
		if(seqBase == -1) seqBase = sequenceNumber;
		sequenceCount = sequenceNumber - seqBase;
		if(sequenceCount < 0) sequenceCount += 65535;

		// A step to 0 or 1 after 65535 counts as a wrap; any other non-consecutive step, including
		// the first packet unless it is number 1, counts as out of order.
		if(Math.abs(sequenceNumber - lastSeqNumber) != 1) {
			if(sequenceNumber <= 1 && lastSeqNumber >= 65535) {
				seqWrapCount++;
			} else {
				outOfOrderCount++;
			}
		}

		lastSeqNumber = sequenceNumber;
		bufferOverflow = false;

		// The first packet gets stream time 0 and bit 1 in packetFlags; later times are relative
		// to it plus seekOffset.
		if(rtpTimeOffset == -1) {
			rtpTimeOffset = rtpTimestamp;
			sampleTime = 0;
			packetFlags |= 1;
			DSJUtils.logln(4,
							"Tr.:" + trackId + " type " + mediaType.getMajorType() +
							" - RTP timestamp offset: " + rtpTimeOffset + ", seekOffset: " + seekOffset + "  " +
							(int)((seekOffset/(float)clockRate)*1000f));
		} else {
			sampleTime = rtpTimestamp - rtpTimeOffset + seekOffset;
		}

		// Same stream time as before means another packet of the same frame, so the buffered bytes
		// are kept and only pendingBytes grows.
		if(sampleTime == lastRtpTime) {
			pendingBytes += sampleLength;
			DSJUtils.logln(7,
							"Tr.:"+trackId + " - continue reading to " + pendingBytes+
							", marker: " + marker + " rtpTime: " + sampleTime + " sNr: " + sequenceCount);
		    handler.newPacket(bufferedBytes);
		} else {// send sample and reset

			if(lastRtpTime < 0) lastRtpTime = 0;
			if(bufferedBytes > 0) {
				DSJUtils.logln(7, "Tr.:"+trackId +
								" - sending " + bufferedBytes +
								" bytes, rtpTime: " + lastRtpTime + "  " + marker + " sNr: " + sequenceCount);
			}
			// Gaps of a full second of ticks or more are kept out of timeDelta unless the source
			// is live, so a jump does not spoil the delta measurement.
			if((sampleTime - lastRtpTime < clockRate) || source.isLive()) {
				timeDelta = sampleTime - lastRtpTime;
			}
			// The bytes gathered since the last reset belong to the previous frame, so they are
			// sent with the previous lastRtpTime.
			if(bufferedBytes > 0) handleAndSend(dataBuffer, 0, bufferedBytes,
													sequenceCount,
													lastRtpTime < 0 ? 0 : lastRtpTime, packetFlags);
            // Bits 0, 1 and 3 are cleared after a flush, and everything is cleared when this
            // packet has no marker.
            packetFlags &= ~0xb;
	    	if(!marker) packetFlags = 0;
			bufferedBytes = 0;
		    handler.newPacket(bufferedBytes);
     		pendingBytes = sampleLength;
		}
		lastRtpTime = sampleTime;

		long now = System.currentTimeMillis();
		// Wall-clock time in clock ticks, so the next sum compares how far stream time and wall
		// time moved between two packets.
		int rt = (int)(now / 1000f * clockRate);

		cumulativeJitterError += Math.abs((sampleTime - rt) - (prevRtpTime - prevTime));
		statCount++;

		// No error is kept while the previous stream time was 0 or less, so the start of the
		// stream adds nothing.
		if(prevRtpTime <= 0) cumulativeJitterError = 0;
		prevRtpTime = sampleTime;
		prevTime = rt;

	}

	/**
	 * Validates media type and timing of the stream before creating the source filter,
	 * then passes the packet to the handler.
	 */
	private void handleAndSend(byte[] data, int offset, int length, int sequenceCount, int sampleTime, int flags) {
		// Once the channel has timed out, further packets are dropped.
		if(timedOut) return;
		if(watchdogCancelled == false) this.cancelWatchdog();
		// Before the graph is active every packet goes to the handler here, and afterwards through
		// the last branch below, so each packet reaches handlePacket once.
		if(sourceFilter == null || sourceFilter.getGraph() == null || !sourceFilter.getGraph().getActive()) {
			handler.handlePacket(data, offset, length, sequenceCount, sampleTime, flags);
		}
		// Each call advances one stage at most: media-type prescan, then delta measurement, then
		// filter creation, reporting failure code 2 if a stage is still unresolved past
		// Source.TIMEOUT.
		if(!timingChecked) {
			timingChecked = handler.prescan(data, length);
			if(!timingChecked) timedOut = hasTimedOut();
			if(timedOut) source.notifyChannelFailure(channelNr, 2, "RTPChannel, timeout on mediaType");
		} else if(validDeltaTime <= 0) {
			validDeltaTime = checkDeltaTime();
			if(validDeltaTime <= 0) timedOut = hasTimedOut();
			if(timedOut) source.notifyChannelFailure(channelNr, 2, "RTPChannel, timeout on delta time check");
		} else if(sourceFilter == null) {
			// timeMode chosen by checkDeltaTime goes into the filter flags; timeMode 2 gives 2 <<
			// 10 = 2048.
			int filterFlags = timeMode << 10;
			try {
				sourceFilter = source.createSourceFilter(filterFlags, mediaType.copy());
			} catch(DSJException e) {
				DSJUtils.logln(2, e.toString());
				source.notifyChannelFailure(channelNr, 0, e.toString());
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(sourceFilter.getGraph() != null && sourceFilter.getGraph().getActive()) {
			try {
				handler.handlePacket(data, offset, length, sequenceCount, sampleTime, flags);
			} catch(Exception e) {
				System.err.println("RTPChannel - handleAndSend: " + e.toString());
			}
		}
	}

	/**
	 * Set when read grows dataBuffer and cleared by prepareNextPacket at the next packet.
	 */
	private boolean bufferOverflow;

	/**
	 * Reads one byte from input into buffer
	 *
	 * @param b
	 */
	public void read(byte b) {
		if(!closed && bufferOverflow == false) {
			try {
			   // The buffer doubles once it is full, but only while it is below 131072 bytes;
			   // bufferOverflow then stops reading for the rest of this packet, and the byte that
			   // triggered the growth is written to the enlarged array, which keeps the bytes read so far.
			   if(bufferedBytes > dataBuffer.length - 1 && dataBuffer.length < 131072) {
					DSJUtils.logln(-1,
								   mediaType.getMajorType() + " - " +
								   "RTPChannel read(), stack overflow, " +
								   "increasing buffer");
				   dataBuffer = Arrays.copyOf(dataBuffer, dataBuffer.length << 1);
				   bufferOverflow = true;
			   }
		       dataBuffer[bufferedBytes] = b;
			   // The handler returns the index of the last byte to keep, which lets it move the
			   // write position; the increment then points at the next free slot.
			   bufferedBytes = handler.checkForHeader(dataBuffer, bufferedBytes);

			   bufferedBytes++;
		   } catch(Exception e) {}
		}
    }

	/**
	 * Skips the header length reported by the handler and appends the rest of the block after the
	 * bytes already buffered.
	 */
	public void blockRead(byte[] buffer, int offset, int length) {
		int hOff = handler.headerOffset(offset);
		System.arraycopy(buffer, hOff, dataBuffer, bufferedBytes, length - hOff);
		bufferedBytes += (length - hOff);
	}

    /**
     * Three cases follow: a filter whose graph exists but is inactive gets the sample queued; an
     * active graph first gets the queued samples flushed and then this one; with no filter or
     * graph the sample is queued, and a duration of -1 marks codec data that goes to the front.
     */
    public void sendPacket(byte[] data, int offset, int length, int timeStamp, int duration, int flags) {
        if(sourceFilter != null && sourceFilter.getGraph() != null) {
		    if(!sourceFilter.getGraph().getActive() && sourceFilter.getGraph().getID() != -1) {
		        // The first queued sample goes out once, at time 0, as decoder initialisation; for
		        // AVC1 video with the named decoder filter on OS version 7 or later it is only
		        // marked as sent.
		        if(decoderInitSent == false && startupSamples.size() > 0) {
                    if(DSEnvironment.getOSVersion() >= 7 &&
                       mediaType.getMajorType() == DSMediaType.MT_VIDEO &&
                       mediaType.getSubType() == DSJUtils.subTypeFromFCC("AVC1") &&
                       sourceFilter.getGraph().findFilterByName("Microsoft DTV-DVD Video Decoder") != null) {
                        decoderInitSent = true;
                        DSJUtils.logln(6, "sps sample not added for MS DTV-DVD");
                    } else {
                        DSJUtils.logln(6, mediaType.getMajorType() + " graph present, sending decoder initialization sample");
                        JSampleBuffer s = (JSampleBuffer)startupSamples.remove(0);
                        try {
                            DSJUtils.dump(6, s.getSample(), 0, 32);
                            sourceFilter.putSample(new JSampleBuffer(s.getSample(), 0, s.getSampleLength(), 0, 0, -1, s.getSampleFlags()));
                            decoderInitSent = true;
                        } catch(Exception e) {}
                    }
		        }
    		    // Queued samples are made relative to the first RTP timestamp when that offset is
    		    // positive and not above the timestamp.
    		    if(rtpTimeOffset > 0 && timeStamp >= rtpTimeOffset) timeStamp -= rtpTimeOffset;
    		    startupSamples.add( new JSampleBuffer( data, offset, length, timeStamp, duration, -1, flags ) );
		    } else {
    			if(startupSamples.size() > 0) {
                   try {
                       // true means the startup samples were trimmed and sent from a chosen start,
                       // so this sample is dropped.
                       boolean b = flushStartupSamples();
                       if(b == true) return;
                   } catch(Exception e) {}
    			}

    			sampleCount++;

    			int pTime = 0;
    			if(timeMode <= 1) {
    				// Milliseconds from clock ticks; 180000 ticks at 90000 Hz give 2000 ms.
    				pTime = (int)((timeStamp / (float)clockRate) * 1000f);
    			} else {
    				if(constantRate) {
                        // Rounded mean of the last two deltas in ms; deltas 3600 and 3000 at 90000
                        // Hz give 3300 * 0.0111, about 37 ms.
                        int ff = Math.round(((prevDelta + timeDelta)>>1) * msPerTick);
                        if(ff != frameTicks) {
                        	stableCount++;
                        	// frameTicks changes only after 10 mismatches in a row, or at once
                        	// while it is unset; frameRate then equals 1000 / frameTicks, so 37
                        	// gives about 27.03 fps.
                        	if(stableCount >= 10 || frameTicks < 0) {
           						frameTicks = ff;
						        frameRate = clockRate / (float)frameTicks * (1000f/clockRate);
            					sourceFilter.setFlag(0, duration, frameRate);
					            mediaType.setFrameRate(frameRate);
					            mediaType.setFrameTime(Math.round(1000f/frameRate));
                        	}
                        } else stableCount = 0;
        				prevDelta = timeDelta;

    					pTime = (int)(((timeStamp * msPerTick) / frameTicks) * mediaType.getFrameTime());
    					sourceFilter.setFlag(1, 1, 0f);
    				} else {
    					pushDelta(timeDelta);
    					// Timestamp divided by the running mean delta counts frames, multiplied by
    					// the frame time; 36000 ticks over 3600 with 40 ms frames gives 400 ms.
    					pTime = (int)((timeStamp / (float)getAveragedTimeDelta()) * mediaType.getFrameTime());
    				}
    			}

                // A jump of more than two frame times from the last sent time sets flag bit 2 on
                // this sample.
                if(constantRate == false && source.isLive() == false &&
                    (Math.abs(pTime - lastSentTime) > mediaType.getFrameTime()<<1))
                    flags |= 2;

                // Live times are moved back by the start chosen in flushStartupSamples, so playout
                // begins near 0.
                if(source.isLive()) pTime -= liveOffset;
				// On a non-live stream samples at 0 or earlier are dropped until one has been
				// sent.
				if(lastSentTime < 0 && pTime <= 0 && source.isLive() == false) return;
			   	try {
		       		sourceFilter.putSample(new JSampleBuffer(data, offset, length, pTime, duration, frameTicks, flags));
			   	} catch(Exception e) {
			   		e.printStackTrace();
			   		System.err.println("RTPChannel - cant send packet"); }
				lastSentTime = pTime;
		    }
        } else {
            if(rtpTimeOffset > 0 && timeStamp >= rtpTimeOffset) timeStamp -= rtpTimeOffset;
            if(duration == -1) {
                DSJUtils.dump(6, "inserting codec data", data, offset, length);
                codecData = new JSampleBuffer( data, offset, length, timeStamp, 0, -1, flags );
                startupSamples.insertElementAt(codecData, 0);
                codecDataInserted = true;
            } else {
                startupSamples.add( new JSampleBuffer( data, offset, length, timeStamp, duration, -1, flags ) );
            }
        }
    }

    private boolean codecDataInserted;


    /**
     * Sends startupsamples, checks how many of the streamed startupsamples should be used
     *
     * @return	false if all startup samples were sent as they are
     */
	private boolean flushStartupSamples() {
		// For video with the named decoder filter on OS version 7 or later, queued AVC1 codec data
		// is taken out before sending.
		if(DSEnvironment.getOSVersion() >= 7 &&
		   mediaType.getMajorType() == DSMediaType.MT_VIDEO &&
		   sourceFilter.getGraph().findFilterByName("Microsoft DTV-DVD Video Decoder") != null &&
		   codecData != null && startupSamples.contains(codecData) == true) {
		   if(mediaType.getSubType() == DSJUtils.subTypeFromFCC("AVC1"))
            try {
               startupSamples.remove(codecData);
               DSJUtils.logln(4, "sps sample removed for MS DTV-DVD");
               codecDataInserted = false;
            } catch(Exception e) {}
		}
		// Non-live streams that buffer more than 500 ms, or have already sent the decoder init
		// sample, get every queued sample converted to ms and sent.
		if(!source.isLive() && (source.getMinBufferTime() > 500 || decoderInitSent)) {
			DSJUtils.logln(5, mediaType.getMajorType() + " - sending " + startupSamples.size() + " startup samples ");
			while(startupSamples.size() > 0) {
				JSampleBuffer s = (JSampleBuffer)startupSamples.remove(0);
				int timeStamp = 0;
				if(timeMode < 2) {
					timeStamp = (int)(((s.getSampleTime()) / (float)clockRate) * 1000f);
				} else {
					timeStamp = (int)(((float)(s.getSampleTime()) / rtpTimeStampDelta) * mediaType.getFrameTime());
				}
				if(timeStamp < 0) timeStamp = 0;
				s.setSampleTime(timeStamp);
				try{
					DSJUtils.logln(7,
									"Startup playout: " +
									mediaType.getMajorType() + "  " +
									s.getSampleFlags() + ", " + s.getSampleTime());
					sourceFilter.putSample(s);
				} catch(Exception e){
					DSJUtils.logln(1, "RTPChannel, lost startup sample " + e.toString());
				}
			}
			return false;
		} else {
            try {
                // Live or short-buffer case: only the newest continuous run is sent, starting at a
                // sample with flag bit 1 that lies at least the minimum buffer time before the
                // newest one.
                bufferedTime = sampleTimeMs((SampleBuffer)startupSamples.get(startupSamples.size() - 1));

                JSampleBuffer s = null;
                int ldStart = startupSamples.size() - 1;

                // drop everything before the last gap in the sample times
                int cTime = bufferedTime;
                // Walks back from the newest sample; at the first step wider than two frame times
                // the older sample and everything before it are removed.
                while(ldStart > 0) {
                    s= (JSampleBuffer)startupSamples.get(ldStart--);
                    int ctt = sampleTimeMs(s);

                    if(Math.abs(cTime - ctt) > (mediaType.getFrameTime()<<1)) {
                        ldStart++;
                        int i=0;
                        while(i++ <= ldStart) startupSamples.remove(0);
                        break;
                    } else cTime = ctt;
                }

                ldStart = startupSamples.size() - 1;
                // When no sample meets the rule, the loop ends at index 0 and everything left is
                // sent.
                while(ldStart > 0) {
                    s = (JSampleBuffer)startupSamples.get(ldStart--);
                    int ctt = sampleTimeMs(s);

                    if(bufferedTime - ctt >= source.getMinBufferTime() &&
                       ((s.getSampleFlags() & 1) != 0)) {
                        ++ldStart;
                        break;
                    }
                }

                // Example with 40 ms frames and a 200 ms minimum: samples at 0 to 400 ms with bit
                // 1 set at 160 start at 160, so liveOffset is 160 and the sent times run from 0 to
                // 240.
                liveOffset = sampleTimeMs((JSampleBuffer)startupSamples.get(ldStart));
                while(ldStart < startupSamples.size()) {
                    s = (JSampleBuffer)startupSamples.remove(ldStart);
                    int ctt = sampleTimeMs(s);

                    ctt -= liveOffset;
                    if(ctt < 0) ctt = 0;
                    s.setSampleTime(ctt);

                    sourceFilter.putSample(s);
                }
                ldStart--;
                if(startupSamples.size() > 0) DSJUtils.logln(4, mediaType.getMajorType() + " - removing " + ldStart + " startup samples");

                // The rest, older than the chosen start, is discarded, except index 0 while codec
                // data sits there.
                while(ldStart >= (codecDataInserted ? 1 : 0)) {
                    startupSamples.remove(ldStart--);
                }

			} catch(Exception e) {e.printStackTrace();}
			return true;
		}
	}

	/**
	 * Same millisecond conversion as sendPacket: by clockRate for timeMode below 2, otherwise by
	 * the measured delta times the frame time.
	 */
	private int sampleTimeMs(SampleBuffer s) {
		if(timeMode < 2) return((int)((s.getSampleTime() / (float)clockRate) * 1000f));
		else return((int)(((float)s.getSampleTime() / rtpTimeStampDelta) * mediaType.getFrameTime()));
	}

    /**
     * Removes startup samples flagged 0x20 that are older than the given time, except the first one
     *
     * @param rtpTime	stream timestamp
     */
    final void removeStaleSamples(int rtpTime) {
        JSampleBuffer s;

        // Stops before index 0, so the front sample, where codec data is inserted, always stays;
        // the comparison uses the raw stored sample time.
        for(int i=startupSamples.size()-1; i > 0; i--) {
            if(((s = (JSampleBuffer)startupSamples.get(i)).getSampleTime() < rtpTime) && (s.getSampleFlags() & 0x20) != 0) {
				startupSamples.remove(i);
            }
        }
    }

    /**
     * Guards checkDeltaTime against overlapping runs; deltaWindow holds the recent deltas used for
     * averaging and deltaHistory the collected ones.
     */
    private boolean inDeltaCheck;
    private int[] deltaWindow;
    private int[] deltaHistory = new int[40];

    /**
     * Tries to find a common TimeStamp increment
     *
     * @return	delta in ms, -1 if timestamp increments not yet reliable
     */
	private int checkDeltaTime() {
		// A zero delta means a repeated timestamp; it counts for nothing and takes one back from
		// the count.
		if(timeDelta == 0) {
			if(deltaCount > 0) deltaCount--;
			return -1;
		}
		deltaCount++;
		// Measuring starts only after minDeltas nonzero deltas.
		if(inDeltaCheck == false && deltaCount >= minDeltas) {
			// Rejects large backward jumps: video more than one second of ticks back, audio more
			// than four previous deltas back.
			if(	(	mediaType.getMajorType() == DSMediaType.MT_VIDEO &&
				timeDelta < -clockRate) ||
				(	mediaType.getMajorType() == DSMediaType.MT_AUDIO &&
				timeDelta < -(4*prevDelta)) ) {
				deltaCount--;
				return -1;
			} else if(mediaType.getMajorType() == DSMediaType.MT_VIDEO &&
			          prevDelta > 0 && constantRate == false &&
			          this.source.isLive() == false &&
			          timeDelta >= 2*prevDelta) {
				if(timeDelta % prevDelta == 0) timeDelta = prevDelta;
				else {
					deltaCount--;
					return -1;
				}
			}
			// Deltas within 4 ticks of the previous one are replaced by it, so small jitter leaves
			// the history uniform.
			if(Math.abs(prevDelta - timeDelta) < 5) {
				timeDelta = prevDelta;
			}
		    if (deltaCount < minDeltas) deltaCount = minDeltas;
			deltaHistory[deltaCount - minDeltas] = timeDelta;

            // More than 5 steps from a positive to a negative delta set constantRate and media
            // type flag 8.
            if(timeDelta < 0 && prevDelta > 0) {
                negDeltaCount++;
                if(negDeltaCount > 5 && constantRate == false) {
                    constantRate = true;
                    mediaType.setFlags(8);
                }
            }

			prevDelta = timeDelta;

            // The window is 32 with constantRate, otherwise 4 when the mean delta passes 1000
            // ticks at a clock below 90000, else 20; it becomes 3 when the mean exceeds one second
            // of ticks, or 8 on live streams above a third of a second.
            averageWindow = constantRate ?
                            32 : averageDeltaOver(deltaCount - minDeltas) > 1000 && clockRate < 90000 ?
                            4 : 20;

            if(averageDeltaOver(deltaCount - minDeltas) > clockRate) averageWindow = 3;
            else if(source.isLive() && averageDeltaOver(deltaCount - minDeltas) > (clockRate/3)) averageWindow = 8;

			// Keeps collecting until a full window of deltas is stored.
			if(deltaCount < averageWindow + minDeltas) return -1;

			inDeltaCheck = true;

			// For sources other than RTPSource with a window of 20 or more, any value seen fewer
			// than 3 times (4 with constantRate) is zeroed and shrinks the window; when 13 or more
			// values are suspicious, every entry is set to the mean of the original nonzero
			// deltas.
			if(!(source instanceof RTPSource) && averageWindow >= 20) {
				int[] tmp = new int[deltaHistory.length];
				System.arraycopy(deltaHistory, 0, tmp, 0, tmp.length);

				int numSuspicious = 0;
				for(int i=0; i < deltaCount - minDeltas; i++) {
					int numOccurances = 0;
					if(deltaHistory[i] != 0) {
    					for(int j=0; j < deltaCount - minDeltas; j++) {
    						if(deltaHistory[j] == deltaHistory[i]) {
    							numOccurances++;
    						}
    					}
    					if(numOccurances < (constantRate ? 4 : 3)) {
    						numSuspicious++;
    						DSJUtils.logln(5, "suspicious delta time: " + deltaHistory[i] + ", numOccurances: " + numOccurances);
    						for(int j=0; j < deltaCount - minDeltas; j++) {
    						    if(deltaHistory[j] == deltaHistory[i]) {
    							    deltaHistory[j] = 0;
    							    averageWindow--;
    						    }
    						}
    					}
					}
				}
				if(numSuspicious >= (deltaHistory.length / 3)) {
					int aver = 0;
					int aCount = tmp.length;
					for(int i=0; i < tmp.length; i++) if(tmp[i] != 0) aver += tmp[i];
					else aCount--;
					aver /= aCount;
					DSJUtils.logln(3, "too much drifting in timestamps, averaging to: " + aver);
					for(int i=0; i < tmp.length; i++) {
						deltaHistory[i] = aver;
					}
					averageWindow = deltaCount - minDeltas - 1;
				}
			}

			for(int i=0; i < deltaCount - minDeltas; i++) deltaSum += deltaHistory[i];
			if(deltaWindow == null) deltaWindow = new int[averageWindow < 0 ? 20 : averageWindow];

			// Alternating deltas, as with constantRate, give half of the constant pair sum; 3000
			// and 4200 alternating give 7200 / 2 = 3600. Without a constant pair sum, the plain
			// mean over the window is used.
			if(constantRate) {
				int lastDelta = 0;
				for(int i=0; i < deltaCount - minDeltas - 1; i++) {
					if(deltaHistory[i] == 0 || deltaHistory[i+1] == 0)  continue;
					if(lastDelta != 0 && lastDelta != (deltaHistory[i] + deltaHistory[i+1])) {
						lastDelta = 0;
						break;
					}
					lastDelta = deltaHistory[i] + deltaHistory[i+1];
				}
           		rtpTimeStampDelta = (lastDelta != 0 ? Math.abs(lastDelta/2) : deltaSum / averageWindow);
            } else {
		    	rtpTimeStampDelta = deltaSum / averageWindow;
			}

			// Subtype 255 defaults to 1024 unless useFixedInterval ran, but falls back to the mean
			// if any stored delta is not a multiple of 1024.
			if(mediaType.getSubType() == 255 && rtpTimeStampDelta != 1024) {
				if(forcedInterval < 0) {
					rtpTimeStampDelta = 1024;
				} else DSJUtils.logln(4, "aac interval forced to: " + rtpTimeStampDelta);
				for(int i=0; i < deltaCount-minDeltas; i++) {
					if(deltaHistory[i] % 1024 != 0) {
    					rtpTimeStampDelta = deltaSum / averageWindow;
    					break;
    				}
				}
			} else if(mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264") && constantRate == false) {
				((H264Handler)handler).setMarkerBit(16);
            }

			// Frame rate is clock rate over the delta; 90000 / 3600 gives 25 fps and a 40 ms frame
			// time.
			switch(mediaType.getMajorType()) {
				case 0:
					frameRate = clockRate / (float)rtpTimeStampDelta;
					if(mediaType.getSubType() ==  DSJUtils.subTypeFromFCC("avc1")) {
					    timeMode = 2;
					}
					mediaType.setFrameRate(frameRate);
					mediaType.setFrameTime(Math.round(1000f/frameRate));
					DSJUtils.logln(4, "video rate: " + frameRate + " " + " av.timedelta: " + rtpTimeStampDelta + "  clockrate: " + clockRate);
				break;
				case 1:
					// Audio uses the sample rate unless the format type is 2.
					if(mediaType.getFormatType() != 2) frameRate = (float)mediaType.getSampleRate() / rtpTimeStampDelta;
					else frameRate = clockRate / (float)rtpTimeStampDelta;
					mediaType.setFrameTime(Math.round(1000f/frameRate));
					if(mediaType.getSubType() == 255) {
						if(rtpTimeStampDelta != 1024) {
							// A subtype 255 delta between 3072 and 4096 is treated as 1024;
							// otherwise it is divided by the handler's AU count, so 2048 with 2
							// AUs gives 1024 and a doubled frame rate.
							if(rtpTimeStampDelta > 1024*3 && rtpTimeStampDelta < 1024*4) {
						    	rtpTimeStampDelta = 1024;
						    	frameRate = (float)mediaType.getSampleRate() / rtpTimeStampDelta;
						    } else {
						   		int auCount = ((AacRtpHandler)handler).getAuCount();
						    	rtpTimeStampDelta /= auCount;
						    	frameRate *= auCount;
						    }
					    } else {
					    	frameRate = (float)mediaType.getSampleRate() / rtpTimeStampDelta;
					    	mediaType.setFrameTime((int)(1000f/frameRate));
					    }
					} else if(mediaType.getSubType() == 49 || mediaType.getSubType() == 541938503) {
						frameRate = clockRate / (rtpTimeStampDelta * 4.5959597f);
						mediaType.setFrameTime(Math.round(1000f/frameRate));
                    }
					DSJUtils.logln(4, "audio rate: " + frameRate + " " + " av.timedelta:" + rtpTimeStampDelta + "  clockrate: " + clockRate);
				break;
			}
			// Fills a still-empty window with the measured delta so getAveragedTimeDelta starts
			// from it.
			if(deltaWindow.length > 0 && deltaWindow[deltaWindow.length-1] == 0) Arrays.fill(deltaWindow, rtpTimeStampDelta);
			inDeltaCheck = false;
			// The positive frame time tells handleAndSend that timing is known, so it stops
			// calling this method.
			return mediaType.getFrameTime();
		} else {
			return -1;
		}
	}

	/**
	 * Returns 40 when nothing is stored, so window selection works before the first entry.
	 */
	private int averageDeltaOver(int numDeltas) {
	    if(numDeltas <= 0) return 40;
	    int o = 0;
	    for(int i=0; i < numDeltas; i++) o += deltaHistory[i];
	    o /= numDeltas;
	    return o;
    }

	/**
	 * A forcedInterval of 0 or more keeps the measured subtype 255 delta in checkDeltaTime instead
	 * of forcing 1024.
	 */
	final void useFixedInterval(int interval) {
		forcedInterval = 2048;
	}

	public int getLastSentTime() { return lastSentTime; }

    /**
     * Needs deltaWindow, which checkDeltaTime creates. When the measured rate differs from the
     * media type's frame rate, the rate and frame time are reset from the window mean.
     */
    public int getAveragedTimeDelta() {
    	int oVal = 0;
    	for(int i=0; i < deltaWindow.length; i++) {
    		oVal += deltaWindow[i];
    	}
    	oVal /= deltaWindow.length;

    	if(clockRate / (float)rtpTimeStampDelta != mediaType.getFrameRate()) {
    		mediaType.setFrameRate(clockRate / (float)oVal);
    		mediaType.setFrameTime(Math.round(1000f/mediaType.getFrameRate()));
    	}

    	return oVal;
    }

    /**
     * Shifts the window one slot toward index 0 and stores the newest delta last, so it always
     * holds the latest deltas.
     */
    private void pushDelta(int timeDelta) {
    	for(int i=0; i < deltaWindow.length-1; i++) {
    		deltaWindow[i] = deltaWindow[i+1];
    	}
    	deltaWindow[deltaWindow.length-1] = timeDelta;
    }

    public int getRTPTimeStampDelta() {
    	return rtpTimeStampDelta;
    }

    /**
     * The handler returns packets with room for the header: 12 bytes, plus 4 when interleaved. A
     * null result means nothing to send this time, and the next timestamp step covers the skipped
     * sample.
     */
    public byte[][] handleSample(SampleBuffer s, int interleaved) {
    	byte[][] data = handler.handleSample(s, 12 + (interleaved != 0 ? 4 : 0));// 12 bytes per rtp packet header

    	if(data == null) {
    		skipCount++;
    		return null;
    	}

    	for(int i=0; i < data.length; i++) {
    		int hOff = interleaved != 0 ? 4 : 0;

    		if(interleaved != 0) {
    			// insert interleaved session header
        		data[i][0] = 0x24;
        		// Interleaved framing byte 0x24, then the channel id (channelNr - 1) * 2, so
        		// channel 2 sends on 2, then the length without the 4-byte prefix.
        		data[i][1] = (byte)((channelNr - 1) << 1);
        		DSJUtils.writeShort((short)(data[i].length - 4),data[i],2);
        	}

    		// insert standard RTP header
    		data[i][hOff] = (byte)0x80;// version 2, no padding, no extension

    		int ccm = 0;
    		switch(mediaType.getSubType()) {
    			case 85:
    			case 1919770995:
    				ccm = (byte)0;
    			break;
    			default:
    				// The marker goes on the last packet of a sample except for subtypes 85 and
    				// 1919770995.
    				ccm = (byte)(i == data.length - 1 ? 0x80 : 0);
    			break;
    		}

    		data[i][hOff + 1] = (byte)(ccm | payloadType); // marker on end of frames, PT

    		// The timestamp advances once per sample, on its first packet, by timeDelta times
    		// skipCount; 3600 with one skipped sample gives 7200. Every packet of the sample
    		// carries the same value.
    		if(i == 0) {
    			rtpTimeStampDelta = timeDelta;

    			if(s.getMediaType().getSubType() != 255 &&
    			   s.getMediaType().getSubType() != 256) rtpTimestamp += timeDelta * skipCount;
    			else {
    				rtpTimeStampDelta = 1024;
    				rtpTimestamp += 1024 * skipCount;
    			}
    		}

            // Frames since the random start times the frame time give the sent position in ms.
            lastSentTime = (int)(((rtpTimestamp - timestampOffset) / (float)rtpTimeStampDelta) * mediaType.getFrameTime());
    		DSJUtils.writeShort((short)(seqBase++ % 65536), data[i], hOff + 2);
    		DSJUtils.writeInt(rtpTimestamp, data[i], hOff + 4);
    		DSJUtils.writeInt(ssrc, data[i], hOff + 8);
    		skipCount = 1;
    	}

    	return data;
    }

    /**
     * Logs once half of Source.TIMEOUT has passed, and reports a timeout after all of it, both
     * measured from lastReceiveTime.
     */
    private boolean hasTimedOut() {
		long l = System.currentTimeMillis();
		boolean b = l - lastReceiveTime > Source.TIMEOUT;

		if(l - lastReceiveTime > Source.TIMEOUT / 2) {
			DSJUtils.logln(4,
							"RTPChannel, idx: " + channelNr + ", id: " + trackId +
							" MediaType: " + mediaType +
							(timingChecked ?
							", still trying to figure out timing..." : " still validating"));
		}
		return b;
    }

    /**
     * watchdogCancelled keeps callers from cancelling the task again for every packet.
     */
    private void cancelWatchdog() {
    	try {
    		timeoutTask.cancel();
    		watchdogCancelled = true;
    	} catch(Exception e){e.printStackTrace();}
    }

    public String toString() {
		return "RTPChannel, idx: " +
				channelNr + ", id: " + trackId +
				"\npayloadType: " + payloadType +
				"\nMediaType:\n" + mediaType +
				"\nrtpTimeOffset: " + rtpTimeOffset + "\n" +
				"ssrc: "+ ssrc + "\n";
    }

    /**
     * Reports through the channel's source with the channel description in front of the message,
     * so it is for receiving channels only.
     */
    static void reportFailure(RTPChannel c, int severity, String msg) {
  		c.source.notifyChannelFailure(c.getChannelNr(),
  										1,
  										c.toString() + ": " + msg);
    }

    /**
     * Set by setClockRate; it is 0 until then.
     */
    private float msPerTick;

	/**
	 * Set once the first queued sample has been sent, or skipped, as decoder initialisation.
	 */
	private boolean decoderInitSent;
}
