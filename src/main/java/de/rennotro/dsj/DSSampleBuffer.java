package de.rennotro.dsj;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Container class holding sample data extracted from a stream by a SampleAccessFilter,
 * a JTransInPlaceFilter or a dump filter.
 * @see de.rennotro.dsj.JTransInPlaceFilter
 * @see de.rennotro.dsj.JSampleBuffer
 */
public class DSSampleBuffer extends SampleBuffer {
	/**
	 * Native callbacks reach this buffer through read(), which is synchronized; applyTransform and
	 * resize take no lock, so they rely on being called from the delivering thread.
	 */
	private DSFiltergraph graph;
	private ByteBuffer directBuffer;
	private boolean repeatRead, dropRepeats = true, exhausted;
	private int bufferSize, sampleLength2, sampleTime, startTime = -1, bytesRead = -1, pendingBytes, accessMode, flags;
	private long graphHandle, sampleId, filterId;
	private DSFilter samplingFilter;
	private byte[] backBuffer;
	private Object transformer;
	private BufferLock bufferLock;

	/** Flag: sample data is accessed directly through the native ByteBuffer */
	public static final int DIRECT_ACCESS = 1 << 4;
	public static final int THREAD_DS = 1 << 5;
	public static final int THREAD_SWING = 1 << 6;

	/*  Constructor for sampling SampleAccessFilter */
	DSSampleBuffer(long graphId, long filterId, long sampleId, int bufferSize, int threadMode, int accessMode) {
		graph = DSEnvironment.getGraph(graphId);
		this.graphHandle = graphId;
		this.filterId = filterId;
		this.sampleId = sampleId;
		this.bufferSize = bufferSize;
		this.flags = threadMode;
		if((flags & DIRECT_ACCESS) != 0) bufferLock = new BufferLock();
		// Bit 8 of the thread mode switches off dropping of reads that repeat the previous
		// timestamp; without it, repeats are dropped.
		dropRepeats = (flags & 8) == 0;
		this.accessMode = accessMode;
		if(this.bufferSize<0) throw new DSJException("can't insert sample access filter", DSJException.E_UNKNOWN);
		// Size 1 means one video frame, width times height times bytes per pixel: 640x480 at 24
		// bits gives 640*480*3 = 921600 bytes.
		if(this.bufferSize==1)	/* one video frame */ this.bufferSize = (int)(graph.getMediaDimension().getWidth()*graph.getMediaDimension().getHeight()*(graph.getBitDepth()/8));
		else if(this.bufferSize==2)	/* AUDIO */ this.bufferSize = 44100;	// initial buffer size for audio
		// Anything of 256 bytes or less, including 0, is raised to 8192.
		if(this.bufferSize<=256) this.bufferSize = 8192;
		// The native buffer is twice the Java arrays, so a 8192 byte setting allocates 16384
		// direct bytes.
		directBuffer = ByteBuffer.allocateDirect(this.bufferSize << 1);
		graph.setCompressedBuffer(this.graphHandle, sampleId, directBuffer, this.bufferSize, accessMode);
		sample = new byte[this.bufferSize];
		backBuffer = new byte[this.bufferSize];

		try {
			getMediaType();
			// Subtype 125 always drops repeated timestamps, overriding flag bit 8; a failed media
			// type lookup leaves the flag as it was.
			if(mediaType.getSubType() == 125) dropRepeats = true;
		} catch(Exception e) {}
	}
	
	/* Constructor for redirecting the stream  */
	DSSampleBuffer(long graphId, ByteBuffer directBuffer, long sampleId, long filterId, int bufferSize, int threadMode) {
		graph = DSEnvironment.getGraph(graphId);
		this.graphHandle = graphId;
		this.filterId = filterId;
		this.bufferSize = bufferSize;
		this.flags = threadMode;
		// This stream is always handled as DirectShow thread delivery with access mode 1, the dump
		// filter.
		this.flags |= THREAD_DS;
		this.accessMode = 1;

		// A size of 0 passes here, leaving empty arrays that read() replaces when an underflow or
		// overflow occurs.
		if(this.bufferSize<0) throw new DSJException("can't intercept stream "+this.bufferSize, DSJException.E_UNKNOWN);
		this.directBuffer = directBuffer;
		this.sampleId = sampleId;
		sample = new byte[this.bufferSize];
		backBuffer = new byte[this.bufferSize];
		
		try {
			 getMediaType();
			if (mediaType.getSubType() == 125) dropRepeats = true;
		} catch(Exception e) {}
	}
	
	/**
	 * Returns <code>DSMediaType</code> object for type and format of the stream.
	 * @return	DSMediaType for this stream
	 */
	public DSMediaType getMediaType() {
		if(mediaType==null) mediaType = fetchMediaType();
		return mediaType;
	}
	
	private DSMediaType fetchMediaType() {
		DSFilter.DSPin pin;
		samplingFilter = graph.lookupFilter(filterId);
		if(samplingFilter==null) {
			DSJUtils.logln(2, "saf is null");
			return null;
		}
		pin = samplingFilter.getPin(1, 0);
		return pin.getConnectionMediaType();
	}
	
	final void setTransformer(Object o) {
		this.transformer = o;
	}
	
	/**
	 * Returns the stream buffer. Array will be null in direct mode!
	 * @return	byte array of stream buffer
	 */
	public byte[] getSample() {
		if((flags & DIRECT_ACCESS) == 0)
			return sample;
		return null;
	}

	/**
	 * Returns the valid length of the buffer. 
	 * @return	valid length of stream buffer
	 */
	public int getSampleLength() {
		// A negative length reports the whole buffer; a positive sampleLength wins over the length
		// from the last read.
		if(sampleLength2 < 0)	return this.bufferSize;
		if(sampleLength > 0)	return sampleLength;
		return sampleLength2;
	}
	
	/**
	 * Returns the media time of the stream buffer 
	 * @return	media time for the stream buffer
	 */
	public int getSampleTime() {
		return sampleTime;
	}
	
	/**
	 * Returns an unspecified identifier of the SampleAccessFilter
	 * @return native identifier of the filter
	 */
	long getID() {
		return sampleId;
	}
	
	/**
	 * Returns the native identifier used to look up the sampling filter
	 * @return	native identifier of the sampling filter
	 */
	public long getFilterID() {
		return filterId;
	}

	/**
	 *
	 * @return the DSFilter instance which created this SampleBuffer.
	 */
	public DSFilter getFilter() {
		if(accessMode == 2)	return graph.findFilterByName("dsj_TransInPlace_"+getID());
		else if (accessMode == 1) return graph.findFilterByName("dsj_Dump");
		return graph.findFilterByName("dsj_SampleAccessFilter_"+getID());
	}
	
	int getFlags() {
		return flags;
	}
	
	/**
	 * Get persistent copy of the current sample as JSampleBuffer instance.
	 * @return persistent sample buffer
	 */
	public JSampleBuffer persist() {
		JSampleBuffer sb = new JSampleBuffer(sample, 0, bytesRead, srcTime, sequenceNumber, -1, sampleFlags);
		sb.setMediaType(getMediaType());
		return sb;
	}
	
	/**
	 * Exposes the direct buffer of the current sample. Only available with the DIRECT_ACCESS flag.
	 * @return ByteBuffer instance backed by native buffer of the sample
	 */
	public ByteBuffer getByteBuffer() {
		if((flags & DIRECT_ACCESS) == 0) throw new DSJException("SampleAccessFilter not set up with DIRECT_ACCESS flag", DSJException.E_UNSUPPORTED);
		return directBuffer;
	}
	
	public void lock(boolean b) {
		try {
			// lock(true) acquires the lock and keeps it; lock(false) releases it. A missing lock
			// is created on the first failed call.
			if(b && !bufferLock.acquire(15)) throw new DSJException("can't lock buffer", DSJException.E_CANT_LOCK);
			if(!b && !bufferLock.release(15)) throw new DSJException("can't unlock buffer", DSJException.E_CANT_LOCK);
		} catch(InterruptedException ex) {
		} catch(NullPointerException ex) { bufferLock = new BufferLock(); }
	}
	
	final void applyTransform() {
		if(accessMode != 2 || transformer == null) return;
		int[] params;
		JTransInPlaceFilter tf = (JTransInPlaceFilter)transformer;
		if((params = tf.transform(this)) == null) return;
		// params holds a start and end offset in sample; the end plus the start must stay below
		// the direct buffer capacity and end must not precede start.
		if(params[0] < 0 || params[0]+params[1] >= directBuffer.capacity() || params[1]-params[0] < 0) throw new DSJException("transform - invalid parameter", DSJException.E_INVALID_ARG);
		directBuffer.position(params[0]);
		directBuffer.put(sample, params[0], params[1]-params[0]);
		// A negative sampleLength suppresses the native notification; after notifying it is set to
		// -1, so each sample is reported at most once.
		if(sampleLength < 0) return;
		// notify the native side that the transformed data is ready
		graph.callbackDone(graphHandle, 820, (int)getID(), getSampleLength());
		sampleLength = -1;
	}
	
	/**
	 * Drops the sample delivered at the given time and any split frame collected before it.
	 */
	final synchronized void discard(int time) {
		pendingBytes = 0;
		bytesRead = 0;
		srcTime = time;
	}

	final void resize(int size) {
		DSMediaType mt = fetchMediaType();
		// The media type is fetched again on resize and replaces the cached one only if the
		// comparison reports a difference.
		if(!mt.compare(mediaType, 0)) mediaType = mt;
		graph.reportEvent("DSSampleBuffer - size changed", DSFiltergraph.SIZE_CHANGED, DSFiltergraph.GD);
		this.bufferSize = size;
		sample = new byte[this.bufferSize];
		backBuffer = new byte[this.bufferSize];
		DSJUtils.logln(1, "DSSampleBuffer, size changed: "+bufferSize+"\nmediaType:\n"+mediaType);
	}
	
	synchronized boolean read(int time, int info) {
		// The first timestamp seen becomes the origin and is reported as time 0; later times are
		// passed on unchanged, not relative to it.
		if(startTime<0) startTime = time;
		if(time==startTime) time = 0;
		
		if((flags & DIRECT_ACCESS) != 0) {
			// In direct mode no data is copied; only length and time are recorded and the lock
			// call runs before returning.
			sampleLength2 = info & 0xFFFFFF;
			sampleTime = time;

			try {
				lock(false);
			} catch(Exception ex) { }
			return true;
		}
		
		// A repeat needs a positive time equal to the previous source time, so repeats at time 0
		// are never dropped.
		if(time>0 && time==srcTime && dropRepeats)	return false;	// no repeat reads
		
		repeatRead = time>0 && time==srcTime;
		sequenceNumber++;
			
		// lower 24 bits carry the length, upper bits the sample flags
		this.bytesRead = info & 0xFFFFFF;
		sampleFlags = info >> 24;
		// Flag bit 0x100 counts the sample and records length and flags but skips copying the
		// data.
		if((flags & 0x100) != 0) return true;
		if(bytesRead > sample.length) {
			graph.reportEvent("DSSampleBuffer - size mismatch - read "+bytesRead+" bytes, buffer length is: "+sample.length, DSFiltergraph.GRAPH_ERROR, DSFiltergraph.SWING);
			sample = new byte[bytesRead];
		}

		try {
			directBuffer.position(0);
			// Repeated timestamps are appended to backBuffer and reported as not ready until a new
			// timestamp arrives. For example, 3000 and 2000 bytes at one time, then a new time,
			// deliver 5000 bytes stamped with the old time.
			if(repeatRead && !this.exhausted) {
				directBuffer.get(backBuffer, pendingBytes, bytesRead);
				pendingBytes += bytesRead;
				return false;
			} else {
				if(pendingBytes > 0) {	// frame is split over call borders...
					System.arraycopy(backBuffer, 0, sample, 0, pendingBytes);
					sampleLength2 = pendingBytes;

					sampleTime = srcTime;
					srcTime = time;
					
					pendingBytes = 0;
					// The new read starts the next accumulation in backBuffer while the completed
					// frame goes out in sample.
					directBuffer.get(backBuffer, 0, bytesRead);
					pendingBytes += bytesRead;
				} else {
					sampleLength2 = bytesRead;
					sampleTime = time;
					srcTime = time;
					directBuffer.get(sample, 0, bytesRead);
				}
			}
			return true;
		} catch(BufferUnderflowException ex) {
			System.err.println("DSSampleBuffer - BufferUnderflow...");
			if(bufferSize == 0) {
				sample = new byte[bytesRead];
				backBuffer = new byte[bytesRead];
			}
		} catch(BufferOverflowException ex) {
			System.err.println("DSSampleBuffer - BufferOverflow...");
			if(bufferSize == 0) {
				sample = new byte[bytesRead];
				backBuffer = new byte[bytesRead];
			}
		} catch(ArrayIndexOutOfBoundsException ex) {
			sample = new byte[bytesRead];
			backBuffer = new byte[bytesRead];
		} catch(IndexOutOfBoundsException ex) {
			// Only for major type 0, an overlong split frame discards its pending bytes and stops
			// further accumulation for the rest of this buffer's life.
			if(getMediaType().getMajorType() == DSMediaType.MT_VIDEO) {	// drop pending data
				pendingBytes = 0;
				exhausted = true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			DSJUtils.logln("DSSampleBuffer: "+ex.toString());
		}
		return false;
	}
	
}
