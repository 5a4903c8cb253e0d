/*
 * Feeds compressed media samples from a Source into a native filter graph through one direct
 * ByteBuffer. Samples arrive through putSample and wait in a Vector queue; in BLOCKING and RUNNING
 * modes the graph's buffer-request property events pull the head sample, copy it into the buffer
 * and report it with nioUpdate as flags<<24|length plus a sample time. Pull, sync and async
 * transports read from the Source directly instead of the queue. flushBuffers sets seeking and
 * clears started, so delivery in modes below CALLBACK pauses until start is called again. Pins
 * coordinate seeks through the graph's base and seek times, using -2 as a pending marker.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Registers itself as a property-change listener on the graph (in start, getGraph or putSample),
 * so graph events drive all delivery.
 */
public class CompressedJavaSource extends DSFilter implements PropertyChangeListener {
	/**
	 * Values of mode, read from format[0]; modes below CALLBACK deliver nothing until start has
	 * set started.
	 */
	public static final int RUNNING = 0;
	public static final int BLOCKING = 1;
	public static final int CALLBACK = 2;
	
	private int debugLevel = DSEnvironment.getDebugLevel();
	/**
	 * Taken from the media type's int array: mode from index 0, subType from 1, channels from 2
	 * and sampleDuration from 6.
	 */
	private int mode, subType, channels, sampleDuration;
	/**
	 * Byte offset into the format block where the subType 44 header fields are read.
	 */
	private int formatOffset;
	private int currentTime;
	private int dynamicMode, framerate;
	/**
	 * Stays -1 until putSample sees a sample flagged 0x80 without 0x20; afterwards an empty queue
	 * sends the end marker.
	 */
	private int lastSequenceNumber;
	private int bufferPercent;
	/**
	 * In milliseconds; doubled for low latency and multiplied by the playback rate in start. A
	 * blocking sample further ahead of the base time than this costs one extra sleep.
	 */
	private int jumpThreshold = 300;
	private float savedVolume;
	private ByteBuffer nioBuffer;
	/**
	 * writePosition is passed unchanged to every nioUpdate; sleepTime is the wait per idle tick in
	 * milliseconds.
	 */
	private long writePosition, sleepTime, initialSleepTime;
	private int bufferSize;
	private DSGraph graph;
	private DSMediaType mediaType;
	private JSampleBuffer keyframeSample;
	private Vector sampleQueue;
	private byte[] lastSample;
	private int[] frameTimes;
	/**
	 * Static, so flush calls on every instance share one lock.
	 */
	private static Object flushLock;
	private boolean initialSent, lowLatency, started, shuttingDown, endSent, flushPending, seeking, resendKeyframe, callbackEnabled;
	private Source source;
	
	
	/**
	 * Indexed by the 4-bit rate code of the subType 44 header; codes above 8 fall back to index 2
	 * (24 fps).
	 */
	private static final double frameRates[] = new double[]{1.0, 23.976, 24, 25, 29.97, 30, 50, 59.94, 60};
	/**
	 * Bits 10-11 of state select the dynamic mode and bit 0x200 enables keyframe callbacks.
	 */
	CompressedJavaSource(Source src, long graphPointer, long filterPointer, int state, DSMediaType mediaType) {
		super("dsj_CompressedJavaSource","{BE4F6CD7-17F3-42a2-AA02-53E3DEF3108A}",graphPointer);
				
		formatOffset = 16;	
		lastSequenceNumber = -1;
		source = src;
		
		System.currentTimeMillis();		
		this.mediaType = mediaType;
		
		
		int[] format = this.mediaType.toIntArray();
		byte[] formatStruc = this.mediaType.getFormatBlock();
		graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
		this.filterPointer = filterPointer;
        sampleQueue = new Vector();
		mode = format[0];
		subType = format[1];
		channels = format[2];
		sampleDuration = format[6];
		// 8192 bytes when the media type gives no positive size.
		bufferSize = format[7] > 0 ? format[7] : 8192;
		// Low latency is bit 3 of format[11].
		lowLatency = ((format[11] & 8) != 0);
		
		if(lowLatency)  jumpThreshold<<=1;
		
		if(debugLevel > 4) DSJUtils.logln(mediaType.dump());
		
		switch(mode) {
			case CompressedJavaSource.BLOCKING:
				if(format[2] >= 2) {
					// Multi-channel blocking streams get four buffers' worth of direct memory.
					nioBuffer = ByteBuffer.allocateDirect(bufferSize << 2);					
					
					// A negative rate means format[6] is used as the tick directly.
					if(format[8] < 0) sleepTime = format[6];					
					else {
						// Rates from 1 to 49 are scaled by 1000. Then sleepTime is the time to
						// consume one buffer: 128 becomes 128000, /8 = 16000 bytes/s, /8192 ≈ 1.95
						// buffers/s, giving 512 ms.
						if(format[8] > 0 && format[8] < 50) format[8] *= 1000;
						sleepTime = (int) (1000f / ((float)format[8] / 8 / bufferSize));
					}
				}
				
				else {
					// Subtype 255 forces a 2048-byte buffer.
					if(subType == 255) bufferSize = 2048;
					nioBuffer = ByteBuffer.allocateDirect(bufferSize);				
					sleepTime = format[6];
				}
				// Falls back to a 40 ms tick; sampleDuration then defaults to the tick so
				// getBufferedTime has a unit.
				if(sleepTime <= 0) sleepTime = 40;				
				if(sampleDuration <= 0) sampleDuration = (int)sleepTime;
				break;
			default:
				// JAS sources and ASYNC transports get a fixed 512000-byte buffer.
				if(this.source.getType() == Source.JAS || this.source.getTransport() == Source.ASYNC) bufferSize = 512000;
				else if(this.source.getType() == Source.MJPG) {
					// At least two bytes per pixel: 640x480 gives 614400.
					if(((this.mediaType.getWidth() * this.mediaType.getHeight() << 1)) > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight() << 1;
				} else if(this.source.getType() == Source.RTSP || this.source.getType() == Source.RTMP || this.source.getType() == Source.RTP) {
					// At least half a byte per pixel: 640x480 gives 153600.
					if((this.mediaType.getWidth() * this.mediaType.getHeight() / 2) > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight() / 2;
				}
				else if(subType == 44) {
					// 12 bit width and height followed by a frame rate code
					int w = (formatStruc[formatOffset + 4] & 255) << 4;
					// Width is byte 4 shifted left 4 plus the high nibble of byte 5; height is the
					// low nibble of byte 5 shifted left 8 plus byte 6. Bytes 0x2D, 0x02, 0x40 give
					// 720x576.
					w += (formatStruc[formatOffset + 5] & 240) >> 4;					
					int h = (formatStruc[formatOffset + 5] & 255 & 15) << 8;
					h += formatStruc[formatOffset + 6] & 255;
					
					if(w * h > bufferSize) bufferSize = w * h;
					
					// Rate code 3 selects 25 fps, so sleepTime becomes 1000/25 = 40 ms.
					int rateIndex = formatStruc[formatOffset + 7] & 15;
					sleepTime = (int) (1000 / (rateIndex <= 8 ? frameRates[rateIndex] : frameRates[2]));
				} else if(channels < 2) {
					if(format[6] <= 0) {
						// format[8] carries frames per second times 100: 2500 gives 25 fps and a
						// 40 ms tick.
						sleepTime = (int) (1000 / ((float) format[8] / 100));
					} else sleepTime = format[6];
				} else if(subType != 125 && channels == 3) {
					// Rounded instead of truncated: 2997 gives 29.97 fps, 33.37 ms, rounded to 33.
					if(format[6] <= 0) sleepTime = Math.round(1000 / ((float) format[8] / 100));
					else sleepTime = format[6];		
					if((subType == DSJUtils.subTypeFromFCC("H264") || subType == DSJUtils.subTypeFromFCC("h264")) ||				
							(subType == DSJUtils.subTypeFromFCC("AVC1") || subType == DSJUtils.subTypeFromFCC("avc1")) ) {
							// H264/AVC1 in either case overrides the size to 16000 bytes.
							bufferSize = 16000;					
					} 
				} else if(subType == 125) sleepTime = 1;
				if(sleepTime <= 0) sleepTime = 40;
				if(sampleDuration <= 0) sampleDuration = (int)sleepTime;
				// Non-blocking modes allocate eight times bufferSize.
				nioBuffer = ByteBuffer.allocateDirect(bufferSize << 3);
			break;
		}
		
		nioBuffer.capacity();
		initialSleepTime = sleepTime;
		// Dynamic mode comes from bits 10-11 of state.
		setDynamicMode((state >> 10) & 3);	
		if(debugLevel > 6) System.err.println("type: " + mode + " SIZE " + bufferSize + "  sleepTime: " +
			sleepTime + ", dynamic: " + (dynamicMode > 0) + "  " + this.filterPointer);
		
		nioBuffer.capacity();
		
		DSFilterInfo fInfo = this.getFilterInfo();
		DSFilterInfo.DSPinInfo pinInfo;
		// The filter exposes a single pin, direction 0, named and identified as "Output".
		pinInfo = fInfo.addEmptyPin();
		pinInfo.direction = 0;
		pinInfo.name = "Output";
		pinInfo.id= "Output";
		
		callbackEnabled = ((state & 0x200) != 0);
	}
	
	final void setGraph(DSGraph graph) {	this.graph = graph;	}
	
	/**
	 * Resolves the graph if needed, restores the volume for blocking mode, registers the listener
	 * and, after a seek, reports the first usable queued time before enabling delivery.
	 */
	public void start() {
		
		if(graph == null) graph = (DSGraph) DSEnvironment.getGraph(this.graphPointer);
		if(graph == null) throw new DSJException("Can't start filter, graph is null", DSJException.E_UNKNOWN);	
		
		if(mode == CompressedJavaSource.BLOCKING) {
			// A pending volume wins over the volume saved when the initial sample was sent.
			if(graph.pendingVolume != 0) graph.setVolume(graph.pendingVolume);
			else graph.setVolume(this.savedVolume);
		}
		
		// Registration failures are ignored so start still completes.
		try {graph.addPropertyChangeListener(this);} catch(Exception e) {}			
		this.jumpThreshold *= graph.playbackRate;
		
		if(seeking) {
			if(sampleQueue.size() > 0) {	
				try {
					while(sampleQueue.size() > 0 && ((JSampleBuffer)(sampleQueue.get(0))).getSampleTime() <= 0) sampleQueue.remove(0);
				} catch(Exception e){}
				try {
					JSampleBuffer jsb = (JSampleBuffer)sampleQueue.get(0); 
					if(jsb != null) {				
						// Write position -3 with length -1 tells the graph the time to restart
						// from after a seek.
						graph.nioUpdate(this.graphPointer, mode, -3L, -1, jsb.getSampleTime());	
						DSJUtils.logln(4, mode + " restarting after seek " + jsb.getSampleTime() + ", flags " + jsb.getSampleFlags());					
					}				
				} catch(Exception e) {}
				seeking = false;
			} 		
		}
		started = true;
	}
	
	/**
	 * Reports whether a seek is pending: set by flushBuffers, cleared by start.
	 */
	final boolean loadPropPages() {		return seeking;	}
	
	/**
	 * Scans up to the first ten queued samples. If one differs from the previous one by more than
	 * six ticks, every sample before it is dropped: with a 40 ms tick, times 1000, 1040, 5000
	 * exceed 240 at index 2, so the first two go. Returns the head time afterwards, but 0 if the
	 * queue runs out first.
	 */
	final int nextSampleTime() {
		int t = -1;
		int i = 0;
		JSampleBuffer jsb = null;
		while(i < 10) {
			try {jsb = (JSampleBuffer)sampleQueue.get(i);} 
			catch(ArrayIndexOutOfBoundsException clearQueue) {
				return 0; 
			}
			// The check starts only once a positive time has been seen.
			if(t > 0 && Math.abs(jsb.getSampleTime() - t) > sleepTime*6) {
				DSJUtils.logln(4, mode + " end seek, found timejump ");	
				int stop = 0;
				while(stop++ < i) sampleQueue.remove(0);
				break;
			}
			if(jsb != null) t = jsb.getSampleTime();
			i++;					
		}	
		jsb = (JSampleBuffer)sampleQueue.get(0); 
		t = -1;
		currentTime = t;
		return (jsb != null ? jsb.getSampleTime() : 0);
	}
	
	/**
	 * Synchronized and returns early once shuttingDown is set; passing false flushes and signals
	 * without blocking later calls.
	 */
	public synchronized void shutDown(boolean going_down) {
		if(this.shuttingDown) return;
		this.flush();
		this.shuttingDown = going_down;
		try {		
			// Length Integer.MIN_VALUE is the end-of-stream marker, also sent from propertyChange
			// when the last sequence has drained.
			graph.nioUpdate(this.graphPointer, mode, writePosition, Integer.MIN_VALUE, -1);
		} catch(Exception e) {}
	}
	
	public DSFiltergraph getGraph() {  
		if(graph == null) {
			graph = (DSGraph)DSEnvironment.getGraph(this.graphPointer);
			if(graph != null) graph.addPropertyChangeListener(this);
		}
		return graph; 
	}
	
	final ByteBuffer getBuffer() {			
		return nioBuffer; 
	}
	
	final void setWritePosition(long writePosition) {	this.writePosition = writePosition;	}
	
	/**
	 * Queues one sample, tracks buffering progress until playback starts and, the first time,
	 * sends one sample straight away so the graph can initialise.
	 */
	public void putSample(JSampleBuffer jsb) {
		// Flag 0x80 without 0x20 marks the final sample; its sequence number later triggers the
		// end event.
		if((jsb.getSampleFlags() & 0x80) != 0 && (jsb.getSampleFlags() & 0x20) == 0) {
			graph.onGraphEvent(this.filterPointer, -1);
			lastSequenceNumber = jsb.getSequenceNumber();
			DSJUtils.logln(1, "CJS: received last sample");
		} 		
		if(graph == null) {
			graph = (DSGraph)DSEnvironment.getGraph(this.graphPointer);	
			if(graph == null) throw new DSJException("Graph not ready", DSJException.E_NULL);		
			graph.addPropertyChangeListener(this);
		}		
		
		int flags = jsb.getSampleFlags();
		
		// Samples without flag 8, or with time -1, are appended; flagged ones are inserted by
		// time. Queue 100, 200, 300 with a new 250 inserts at index 2; a time equal to a neighbour
		// is appended.
		if(jsb.getSampleTime() == -1 || (flags & 8) == 0) sampleQueue.add(jsb);
		else {
			// insert between the first pair of queued samples that brackets this sample's time
			int i = 0;
			boolean inserted = false;
			while(i++ < sampleQueue.size() - 1) {
				if(jsb.getSampleTime() > ((JSampleBuffer)sampleQueue.get(i - 1)).getSampleTime()
						&& jsb.getSampleTime() < ((JSampleBuffer)sampleQueue.get(i)).getSampleTime()) {
					sampleQueue.insertElementAt(jsb, i);
					inserted = true;
					break;
				}
			}
			if(!inserted) sampleQueue.add(jsb);
		}
		
		if(graph != null && !graph.isPlaybackStarted()) {
			// With sampleDuration 40, 25 queued samples are 1000 ms; against a 2000 ms minimum
			// that is 50 percent.
			if(source.getMinBufferTime() > 0) bufferPercent = (int)(100f * ((float)this.getBufferedTime() / (float)source.getMinBufferTime()));
			if(this.getBufferedTime() >= this.source.getMinBufferTime()) graph.startPlayback();		
			else graph.updateBufferProgress();
		}
		
		// Runs once per instance and not for ASYNC transports; initialSent is set even when an
		// exception is swallowed, for example on an empty queue, so no initial sample follows
		// later.
		if(!initialSent && graph != null && source.getTransport() != Source.ASYNC) {			
			// Saved here and restored in start for blocking mode.
			savedVolume = graph.pendingVolume > 0 ? graph.pendingVolume : graph.getVolume();
			
			nioBuffer.position(0);
			JSampleBuffer jsb2;	
			try {								
				// Blocking subtype 100 skips the initial sample entirely.
				if(mode == CompressedJavaSource.BLOCKING && mediaType.getSubType() == 100) {
					initialSent = true;
					return;
				}
				if(mode == CompressedJavaSource.RUNNING && (mediaType.getSubType() == 826496577 || mediaType.getSubType() == 828601953)) {					
					// skip ahead to the first keyframe
					while(sampleQueue.size() > 0 && ((jsb2 = (JSampleBuffer)sampleQueue.get(0)).getSampleFlags() & 1) == 0) {
						sampleQueue.remove(0);						
					}					
				}
				jsb2 = (JSampleBuffer)sampleQueue.remove(0);
				DSJUtils.dump(5, mode + " - sending initial sample:" + jsb2.getSampleTime() + " " + jsb2.getSampleFlags(), jsb2.getSample(), 
						0, (jsb2.getSampleLength() > 2048 ? 2048 : jsb2.getSampleLength()));
				nioBuffer.put(jsb2.getSample(), 0, jsb2.getSampleLength());		
				// Flags go in the top byte and length in the low 24 bits: flags 1, length 5000
				// gives 0x01001388.
				graph.nioUpdate(this.graphPointer, mode, writePosition, (((jsb2.getSampleFlags()) << 24 | jsb2.getSampleLength())), jsb2.getSampleTime());
				graph.onInitialSample(0f);
				lastSample = new byte[jsb2.getSampleLength()];
				System.arraycopy(jsb2.getSample(), 0, lastSample, 0, jsb2.getSample().length);
			} catch(Exception e) {}
			initialSent = true;
		}		
		
	}
	
	public DSMediaType getMediaType() {		return mediaType;	}
	
	public int getSamplesBuffered() {  return sampleQueue.size(); }
	
	/**
	 * Count times sampleDuration: 25 samples of 40 ms give 1000 ms.
	 */
	public int getBufferedTime() { 
		if(sampleDuration < 0) return 0;
		return sampleQueue.size() * sampleDuration;
	}
	
	/**
	 * srcTime of the tail sample, or -1 on an empty queue.
	 */
	public int getMaxBufferedTime() { return getSampleTimeAt(sampleQueue.size()-1); }
	
	final int getMinBufferTime() {	return source.getMinBufferTime();	}
	
	/**
	 * With no minimum buffer time buffering counts as complete.
	 */
	final int getBufferPercent() {  return (source.getMinBufferTime() <= 0 ? 100 : bufferPercent);  }
	
	/**
	 * Returns the source timestamp of the queued sample at the given position.
	 * 
	 * @param pos queue position
	 * @return timestamp, or -1 if the position is out of range
	 */
	public int getSampleTimeAt(int pos) {
		if(pos >= 0 && pos < sampleQueue.size()) {
			try {
				return ((JSampleBuffer) sampleQueue.get(pos)).srcTime;
			} catch (Exception e) {
				return ((JSampleBuffer) sampleQueue.get(sampleQueue.size()-2)).srcTime;
			}			
		} else return -1;
	}
	
	/**
	 * Empties the queue under the shared lock without touching seeking or started.
	 */
	public void flush() {
		if(flushLock == null) flushLock = new Object();
		synchronized(flushLock) {
			DSJUtils.logln(4, mode + " - flushing " + sampleQueue.size());
			sampleQueue.removeAllElements();
		}
	}
		
	/**
	 * Optionally pauses the sources after flushing.
	 */
	public int flushBuffers(int to_time, boolean dono) {
		int size = this.flushBuffers(to_time);
		if(dono) graph.pauseSources(true);
		return size;
	} 
	
	/**
	 * Trims the queue toward to_time and reinserts the last removed sample at the head. Forward
	 * from 0 with 0, 40, 80, 120 and target 70 removes 0, 40 and 80, reinserts 80 and returns 3.
	 * Backward, samples come off the tail until one is at or below the target.
	 */
	public int flushBuffers(int to_time) {
		DSJUtils.logln(2, mode + " flushing to " + to_time + " current: " + currentTime);
		int removed = 0;
		int t = 0;
		flushPending = true;
		seeking = true;
		started = false;
		JSampleBuffer jsb = null;
		try {
			if(to_time > currentTime) {
				while(t < to_time && sampleQueue.size() > 0) {
					jsb = (JSampleBuffer)sampleQueue.remove(0); 
					t = jsb.getSampleTime();  removed++;
				}				
			} else {				
				int lim = Integer.MAX_VALUE;
				while(lim > to_time && sampleQueue.size() > 0) {
					jsb = (JSampleBuffer)sampleQueue.remove(sampleQueue.size()-1); 
					lim = jsb.getSampleTime(); removed++;
				} 
			}
			if(jsb != null) {
				if(sampleQueue.size() > 0)  sampleQueue.insertElementAt(jsb, 0);
				else sampleQueue.add(jsb);
			}
		} catch(Exception e) {}	
		
		DSJUtils.logln(5, mode + " removed " + removed + " samples, left: " + sampleQueue.size());
		
		// Each pin marks the other pin's time as pending (-2); that pin sleeps in propertyChange
		// until the flushing pin delivers and overwrites its own time.
		if(mode != CompressedJavaSource.BLOCKING) graph.setBaseTime(-2);
		else graph.setSeekTime(-2);
		return removed;
	}
	
	/**
	 * Drops every queued sample and enters the same seek state as the timed flush.
	 */
	public int flushBuffers(boolean dono) {
		int size;
		DSJUtils.logln(5, mode + " flushing,  current time: " + currentTime);
		flushPending = true;
		seeking = true;
		started = false;
		
		size = sampleQueue.size();		
		sampleQueue.removeAllElements();
		
		DSJUtils.logln(5, mode + " removed " + size + " samples");
		
		if(mode != CompressedJavaSource.BLOCKING) graph.setBaseTime(-2);
		else graph.setSeekTime(-2);		
		if(dono) graph.pauseSources(true);
		return size;
	}
	
	final void clearFlushPending() {  flushPending = false; }
	
	/**
	 * Mode 2 keeps a 24-entry history seeded with the media type's frame time.
	 */
	private void setDynamicMode(int mode) {
		this.dynamicMode = mode;
		if(mode == 2) {
			frameTimes = new int[24];
			for(int i=0;i<frameTimes.length;i++) frameTimes[i] = mediaType.getFrameTime();
		}
	}	
	
	/**
	 * Type 0 stores a frame rate, 1 toggles low latency without rescaling jumpThreshold, 2 sends a
	 * mode -1 update and 3 enables keyframe resending.
	 */
	public void setFlag(int type, int value, float scale) {
		switch(type) {
			case 0:  
				this.framerate = value;
				DSJUtils.logln(1, "framerate changes at: " + this.framerate);				
				break;
			case 1: lowLatency = (value != 0); break;
			case 2: 
				graph.nioUpdate(this.graphPointer, -1, -1L, 0, 0); 
				break;
			case 3: resendKeyframe = (value != 0); break;
		}		
	}
	
	
	/**
	 * -1 while a seek is pending.
	 */
	public int getTime() {  
		return seeking ? -1 : currentTime; 
	}
	
	/**
	 * Dispatches graph events; exceptions from any branch end up in the outer catch, which only
	 * tries to resolve a missing graph.
	 */
	public void propertyChange(PropertyChangeEvent evt) {		
		int maxPacket;
		try {
			JSampleBuffer jsb;		
			byte[] data = null;
			int eventType = DSJUtils.getEventType(evt);
			switch(eventType) {		
				case DSFiltergraph.COMP_VIDEO_BUFFER_REQ:
				case DSFiltergraph.COMP_AUDIO_BUFFER_REQ:
						// COMP_VIDEO_BUFFER_REQ drives non-blocking pins and COMP_AUDIO_BUFFER_REQ
						// drives the blocking pin; each mode ignores the other's tick.
						if(mode == CompressedJavaSource.BLOCKING && eventType == DSFiltergraph.COMP_VIDEO_BUFFER_REQ) 
							break;	
						else if(mode != CompressedJavaSource.BLOCKING && eventType == DSFiltergraph.COMP_AUDIO_BUFFER_REQ) 
							break;
						// Nothing more is delivered after the end event.
						if(endSent) break;						
						// Waits one tick while the graph state is not positive or, in modes below
						// CALLBACK, until start has run.
						if(graph.getState() <= 0 || mode < CompressedJavaSource.CALLBACK && !started) {
							try {
								Thread.currentThread().sleep(sleepTime);
								break;								
							} catch (Exception e) {e.printStackTrace(); break;	}
						}
						// Pull transports bypass the queue and copy one read into the buffer per
						// tick.
						if((source != null && source.getTransport() == Source.PULL) || (source == null && mediaType.getMajorType() == DSMediaType.MT_STREAM)) {	
							
							if((data = source.read()) != null) {
								if(data.length > nioBuffer.capacity()) break;
								try {
									nioBuffer.position(0);
									nioBuffer.put(data, 0, data.length);									
									maxPacket = data.length;								
									if(flushPending) {
										// Bit 30 of the length flags the first packet after a
										// flush, the same bit that flag 0x40 sets in the queued
										// path.
										maxPacket |= 0x40000000;									
										flushPending = false;	
									}
									int result = (int)graph.nioUpdate(this.graphPointer, mode, writePosition, maxPacket, source.getSourceTime());
									// A -4 result makes the graph fade out.
									if(result == -4) graph.fadeOut(-4);
								} catch(Exception e) {e.printStackTrace();break;}
							}
							break;
						}					
						
						if(seeking) {
							try {
								Thread.currentThread().sleep(sleepTime);
								break;
							} catch (Exception e1) {break;}							
						} else if(!graph.isStopped() && (this.getBufferedTime() < this.source.getMinBufferTime()>>1)) {
							if(this.source.getMinBufferTime() > 1000) graph.pauseSources(false);
						
							try {
								Thread.currentThread().sleep(sleepTime);
								break;
							} catch (Exception e) {break;}
						}						
						
						if(sampleQueue.size() == 0) {
							DSJUtils.logln(7, mode+" empty");	
							
							if(lastSequenceNumber > 0) {
								graph.nioUpdate(this.graphPointer, mode, writePosition, Integer.MIN_VALUE, -1);	
								break;
							}
							// While starved, the last running-mode keyframe is resent, stamped one
							// frame time past the base time.
							if(resendKeyframe) {							// resend the last keyframe while the queue is empty
								nioBuffer.position(0);
								nioBuffer.put(keyframeSample.getSample(), 0, keyframeSample.getSampleLength());
								graph.nioUpdate(this.graphPointer, mode, writePosition, ((keyframeSample.getSampleFlags()) << 24 | keyframeSample.getSampleLength()), graph.getBaseTime() + (mediaType.getFrameTime()) );
								DSJUtils.logln(1, "resent keyframe");	
							}					
							try {
								Thread.currentThread().sleep(sleepTime);
								break;
							} catch (Exception e) {break;}
						} else {
							jsb = (JSampleBuffer)sampleQueue.get(0);
							int sampleTime = jsb.getSampleTime();
							
							if(mode == CompressedJavaSource.BLOCKING) {																
								// The blocking pin publishes its time as the seek time and waits
								// while the base time is pending. With base 1000, sample 1400 and
								// threshold 300 it sleeps one tick, then still delivers.
								graph.setSeekTime(sampleTime);
								currentTime = Math.max(sampleTime, graph.getBaseTime());
								if(graph.getBaseTime() == -2) {
									try {
										Thread.currentThread().sleep(sleepTime);
										break;
									} catch (Exception e) {break;}
								} else if(graph.getBaseTime() > 0 && (sampleTime - graph.getBaseTime() > jumpThreshold)) {
									try {								
										Thread.currentThread().sleep(sleepTime);
									} catch (Exception e) {}
								}
							}
							else {
								// The non-blocking pin publishes the base time and waits while the
								// seek time is pending.
								graph.setBaseTime(sampleTime);							
								currentTime = Math.max(sampleTime, graph.getSeekTime());
								if(graph.getSeekTime() == -2) {
									try {
										Thread.currentThread().sleep(sleepTime);
										break;
									} catch (Exception e) {break;}
								}
							}
						}
						 
						jsb = (JSampleBuffer)sampleQueue.remove(0);						
						
						// A sample that is null or larger than the buffer is dropped after
						// removal.
						if((data = jsb.getSample()) == null || (jsb.getSampleLength() > nioBuffer.capacity())) break;
						
						if(flushPending) {
							jsb.setSampleFlags(jsb.getSampleFlags() | 0x40);
						}
						
						nioBuffer.position(0);
						nioBuffer.put(data, 0, jsb.getSampleLength());	
						// Delivering the recorded last sequence number raises event 3 exactly
						// once.
						if(lastSequenceNumber > 0  && jsb.getSequenceNumber() == lastSequenceNumber && !endSent) {
							graph.onGraphEvent(this.filterPointer, 3);
							endSent = true;
						}
						
						// Keyframes not flagged 0x20 trigger callback code 19 with their time.
						if(callbackEnabled && (jsb.getSampleFlags() & 1) != 0 && (jsb.getSampleFlags() & 0x20) == 0) {
							try {
								graph.nativeCallback(new int[]{0, 19, jsb.getSampleTime()});
							} catch(Exception e) {e.printStackTrace();}
						}
						
						int result = (int) graph.nioUpdate(this.graphPointer, mode, writePosition, (((jsb.getSampleFlags()) << 24 | jsb.getSampleLength())), jsb.getSampleTime());
						if(result == -4) graph.fadeOut(-4);					
						flushPending = false;
						// A copy is kept, because the resend path reuses it after the queued
						// sample is gone.
						if(mode == CompressedJavaSource.RUNNING && (jsb.getSampleFlags() & 1) != 0) keyframeSample = jsb.copy();
					break;	
					
				case 807:
				case 808:
					break;
				// Clamps the request to what the source has left; an oversized read is reported
				// with length 0, and the remaining byte count goes in the time argument.
				case DSFiltergraph.SYNC_BUFFER_REQ:
					int reqSize = DSJUtils.getEventValue_int(evt);		
					maxPacket = source.getAvailable();	
					if(reqSize > maxPacket) {
						DSJUtils.logln("2, warning, attempt to read beyound eos");
						reqSize = source.getAvailable();
					}	
					
					data = source.syncRead(reqSize);
					if(data != null && (data.length > nioBuffer.capacity())) {
						graph.nioUpdate(this.graphPointer, mode, writePosition, 0, source.getAvailable());	
						break;
					}
							
					try {
						nioBuffer.position(0);
						if(data != null) nioBuffer.put(data, 0, reqSize);
						graph.nioUpdate(this.graphPointer, mode, writePosition, (data != null && reqSize > 0 ? reqSize : 0), source.getAvailable());
					} catch(Exception e) {e.printStackTrace();}
					
					break;
				case DSFiltergraph.ASYNC_BUFFER_REQ:
					maxPacket = DSJUtils.getEventValue_int(evt);
					
					// Reads only when the queue is empty, enqueues through putSample, then signals
					// with mode -2.
					if(sampleQueue.size() > 0) break; 
					
					data = source.asyncRead(maxPacket);
					
					if(data != null && (data.length > nioBuffer.capacity())) break;
					
					putSample(new JSampleBuffer(data, 0, maxPacket, source.getAvailable(), -1, -1, 0));
					graph.nioUpdate(this.graphPointer, -2, -1L, -1, source.getAvailable());
					break;
				case DSFiltergraph.ASYNC_BUFFER_GET:
					// Hands out the head sample; an empty queue throws into the outer catch.
					jsb = (JSampleBuffer)sampleQueue.remove(0);
					data = jsb.getSample();
					try {
						nioBuffer.position(0);
						if(data != null)nioBuffer.put(data, 0, jsb.getSampleLength());
						graph.nioUpdate(this.graphPointer, mode, writePosition, jsb.getSampleLength(), jsb.getSampleTime());
					} catch(Exception e) {e.printStackTrace();}
					break;
				case DSFiltergraph.STREAM_SEEK:
					boolean sres = source.streamSeek(DSJUtils.getEventValue_int(evt));
					if(sres) graph.nioUpdate(this.graphPointer, mode, writePosition, 0, source.getAvailable());	
					break;	
				case DSFiltergraph.RESTART_REQ:
					DSJUtils.logln(4, "restart request");
					// The restart runs on its own thread rather than on the event thread.
					SourceRestarter r = new SourceRestarter(this);
					Thread t = new Thread(r);
					t.start();
					break;
				default:
			}
		} catch(Exception e) {	
			if(graph == null) try{ graph = (DSGraph)DSEnvironment.getGraph(graphPointer); } catch(Exception e2) { System.err.println(e2.toString()); }		
		}
	}

	static DSGraph getGraphOf(CompressedJavaSource src) {
		return src.graph;
	}
}
