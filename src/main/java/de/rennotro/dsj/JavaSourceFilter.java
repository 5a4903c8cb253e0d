/*
 * Source filter fed from Java, for video when kind is 0 and for audio when kind is 1, with one
 * output pin. configureVideo or configureAudio must run before samples are sent: they set the
 * frame time, build the drawing image and the optional direct buffer, and set the pin's format.
 * Video goes to native code in one of two ways: the bytes are copied into the direct buffer and
 * nativeDrawJavaImage is called, or the array is passed to setSourceBuffer. Audio buffers must
 * match the configured size. stop ends the stream by sending null.
 */
package de.rennotro.dsj;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

public class JavaSourceFilter extends DSFilter {
    /**
     * Frame times are in milliseconds and keep these defaults until configure is called.
     */
    private int kind, bufferSize = -1, videoFrameTime = 40, audioFrameTime = 125, frameWidth, frameHeight, bitDepth, bytesPerPixel;	
	private ByteBuffer directBuffer;    
    private long imagePointer;
    private byte[] pixels;
    private boolean useDirectBuffer;
    private Graphics2D g;
    public static final int RUNNING = 0;
	public static final int BLOCKING = 1;
	public static final int CALLBACK = 2;
    	
	JavaSourceFilter(long graph, int kind, long pointer) {		
		// kind picks the filter name, the id and the media type that the output pin offers.
		super(kind == 0 ? "dsj_JavaSourceFilter" : "dsj_JavaAudioSource", 
			  kind == 0 ? "{459512c0-efa9-11da-8ad9-0800200c9a66}" : "{3B9DD18A-B008-4b26-BDCB-5AE2753AACE1}", graph);
		this.kind = kind;
		filterPointer = pointer;

		DSFilterInfo dsi = getFilterInfo();		
		DSFilterInfo.DSPinInfo dspi = dsi.addEmptyPin();
		dspi.direction = 0;
		dspi.name = "Output";
		dspi.id = "Output";
		
		System.currentTimeMillis();
		switch (kind) {
		case 0:
			dspi.addMediaType(new DSMediaType(0, -1, -1));
			break;
		case 1:
			dspi.addMediaType(new DSMediaType(1, -1, -1));
		}		
	}
	
	void configureVideo(int w, int h, float freq, int flags) {
		// 25 Hz gives 40 ms; the result is truncated, so 30 Hz gives 33 ms.
		videoFrameTime = (int)(1000f / freq);
		int bd = 24;
		try {
			// A stored preference replaces 24; a missing or unparsable value keeps 24.
			bd = Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth"));
		} catch (Exception e) {}		
		frameWidth = w;
		frameHeight = Math.abs(h);
		bitDepth = bd;
		bytesPerPixel = bitDepth/8;
		// The direct buffer is used unless flag bit 0x400 is set.
		useDirectBuffer = (flags & 0x400) == 0;
		
		BufferedImage bi = new BufferedImage(w, Math.abs(h), bitDepth == 24 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
		g = bi.createGraphics();
		pixels = ((DataBufferByte)bi.getWritableTile(w, Math.abs(h)).getDataBuffer()).getData();		
		
		if (useDirectBuffer)
			directBuffer = ByteBuffer.allocateDirect(frameWidth*frameHeight*bitDepth/8);   
				
		try {
			getFilterInfo().getDownstreamPins()[0].getFormats()[0].configureVideoType(frameWidth, h, bitDepth, freq);
		} catch (Exception e) {}
		
	}
	

    /**
     * Gets the direct buffer frames are copied into.
     * 
     * @return the direct buffer, or null if none was allocated.
     */
    ByteBuffer getByteBuffer() {    	
    	return  directBuffer;
    }  
    
    final void setImagePointer(long n_ip) {
    	imagePointer = n_ip;
    }

	/**
	 * Gets a Graphics2D suitable for drawing into the video stream.
	 */
    public Graphics2D getDrawingSurface() {
		return g;
	}
    
    public int getVideoFrameTime() {
		return videoFrameTime;
	}
    
    void configureAudio(int bufferSize, int bitDepth, int channels, float frequency) {
    	this.bufferSize = bufferSize;
    	// Example: a 17640-byte buffer at 44100 Hz, 2 channels and 16 bits gives 17640 / 176400 =
    	// 0.1 s, so 100 ms.
    	audioFrameTime = (int)(this.bufferSize/(frequency * channels * (bitDepth/8)) * 1000f);
    	
    	try {
    		getFilterInfo().getDownstreamPins()[0].getFormats()[0].configureAudioType((int)frequency, bitDepth, channels, 0);
    	} catch (Exception e) {}
    }
    
    public int getBufferSize() {
    	return bufferSize;
    }
    
    public int getAudioFrameTime() {
		return audioFrameTime;
	}
	              
	/**
	 * Passes a null buffer to the filter to end sample provision.
	 */
	public void stop() {
		// A null buffer tells native code that no more samples follow.
		if (kind == 0)
			setJavaImage(null);
		else
			setJavaAudio(null);
	}
	
	/**
	 * Passes a buffer with image data to the filter.
	 * 
	 * @param data a byte[] that adheres to the graph's configuration (frame size and pixel depth).
	 * @return the native result, or -1 if this is not a video source or copying the data failed
	 */	
	public int setJavaImage(byte[] data) {
		if (kind != 0) return -1;
		 
		// Data longer than the buffer's capacity throws inside put, and the method returns -1.
		// Null data, or a filter without a direct buffer, goes to setSourceBuffer.
		if (useDirectBuffer && data != null) {
			try {
				directBuffer.position(0);
				directBuffer.put(data, 0, data.length);			
				return nativeDrawJavaImage(graphPointer, imagePointer, directBuffer.capacity(), null);
			} catch (Exception e) {
				return -1;
			}
		} else {
			return setSourceBuffer(graphPointer, data, 0);
		}
	}	
	
	public int setJavaImage() {
		// Sends what was drawn through getDrawingSurface, by the same two ways that
		// setJavaImage(byte[]) uses.
		if (kind != 0) return -1;
		if (!useDirectBuffer)
			return setSourceBuffer(graphPointer, pixels, 0);
		else {
			try {
				directBuffer.position(0);
				directBuffer.put(pixels, 0, pixels.length);	
				return nativeDrawJavaImage(graphPointer, imagePointer, directBuffer.capacity(), null);
			} catch (Exception e) {
				return -1;
			}
		}
	}	
    
    public int drawJavaImage(int[] rect) {
		if (kind != 0) return -1;
		// rect holds x, y, width and height in pixels.
		int x = rect[0], y = rect[1], w = rect[2], h = rect[3];		
		
		// whole frame requested, or no direct buffer to copy rows into
		if (!useDirectBuffer || (w == frameWidth && h == frameHeight))
			return setJavaImage();
		
		// Only rows y to y+h-1 and columns x to x+w-1 are copied, to the same offsets in the
		// direct buffer; the rest keeps the bytes of the previous frame. Example: at 640 wide and
		// 24 bits, x=10 and y=5, the first row goes to offset 5*1920 + 30 = 9630.
		byte[] line = new byte[w*bytesPerPixel];	
		for (int i=y; i<y+h; ++i) {
			System.arraycopy(pixels, i*frameWidth*bytesPerPixel + x*bytesPerPixel, line, 0, line.length);
			directBuffer.position(i*frameWidth*bytesPerPixel + x*bytesPerPixel);
			directBuffer.put(line, 0, line.length);
		}
		
		return nativeDrawJavaImage(graphPointer, imagePointer, directBuffer.capacity(), rect);
    } 
    
    public synchronized int setJavaAudio(byte[] data) {
    	if (kind != 1) return -1;    	
    	// Null passes through to end the stream; any other length than bufferSize throws.
    	if (data != null && data.length != bufferSize) throw new DSJException("SetJavaAudio: wrong data size", DSJException.E_WRONG_SIZE);
    	return setSourceBuffer(graphPointer, data, 1);
    }  
    
    native int setSourceBuffer(long pointer, byte[] data, int kind);

	native int nativeDrawJavaImage(long graph, long ip, int size, int[] rect);			

}
