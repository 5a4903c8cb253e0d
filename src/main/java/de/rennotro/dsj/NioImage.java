/*
 * BufferedImage whose pixels are filled from a NIO buffer. In source mode 0 the buffer is a direct
 * buffer it allocates; in mode 1 it is a mapped region of a file or a mapping it is given.
 * readFrame copies one frame into pixels, reverses the row order while bottomUp is set, mirrors
 * rows if asked in mode 1, and reorders the bytes of 32-bit pixels. At 24 bits and above, pixels
 * is the raster's own array, so the image shows the frame; below that it is a separate array.
 * close releases the file and channel in mode 1.
 */
package de.rennotro.dsj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

final class NioImage extends BufferedImage {
	ByteBuffer buffer;
	MappedByteBuffer mappedBuffer;
	private RandomAccessFile file;
	private FileChannel channel;
	private WritableRaster raster;
	byte[] pixels;
	private byte[] tempPixel = new byte[4];   

	/**
	 * stride is the number of bytes per row. sizeAdjust stays -1 until a size mismatch is first
	 * seen.
	 */
	private int stride, height, dataSize, sourceMode, bytesPerPixel, sizeAdjust = -1;	   
	int bitDepth;
	boolean rasterBacked, mirrored;
	// Rows arrive bottom-up (DIB order) and are copied in reverse; flipImage clears this.
	boolean bottomUp = true;

	NioImage(int w, int h, int depth) {
		// A depth above 24 gives the four-byte ABGR type; any other depth gives three-byte BGR.
		super(w, h, depth > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		buffer = ByteBuffer.allocateDirect(w*h*(depth)/8);   
		stride = w*depth/8;  
		height = h;
		bitDepth = depth;
		bytesPerPixel = bitDepth/8;
		dataSize = w*h*bytesPerPixel;
		rasterBacked = bitDepth >= 24;
		if (bitDepth >= 24) {
			raster = this.getWritableTile(w, h);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else {
			pixels = new byte[dataSize];
		}
		sourceMode = 0;
	}

	NioImage(DSFiltergraph dsfg, RandomAccessFile raf_, int w, int h, int depth) throws IOException {
		// The image width comes from the graph, while the mapped row width w can differ unless
		// flag 0x40000 is set.
		super((int)dsfg.getMediaDimension().getWidth(), h, depth > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);

		if ((dsfg.getOutFlags() & 0x40000) != 0)
			w = (int)dsfg.getMediaDimension().getWidth();

		file = raf_;
		channel = file.getChannel();
		int sc = 1;
		// graphs of type 4 with small frames map a larger region
		if (dsfg.type == 4 && w < 1024)
			sc = 9;		
		// Example: 640x480 at 24 bits maps 921600 bytes, or 8294400 when sc is 9.
		mappedBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, w*h*depth/8 * sc);
		stride = w*depth/8;  
		height = h;
		bitDepth = depth;
		bytesPerPixel = bitDepth/8;
		dataSize = w*h*bytesPerPixel;		
		rasterBacked = bitDepth >= 24;          
		if (bitDepth >= 24) {
			raster = this.getWritableTile(w, h);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else {
			pixels = new byte[dataSize];
		}	
		sourceMode = 1;      
	}

	NioImage(MappedByteBuffer buf, int w, int h, int depth) {
		super(w, h, depth > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		mappedBuffer = buf;
		stride = w*depth/8;  
		height = h;
		bitDepth = depth;
		bytesPerPixel = bitDepth/8;
		dataSize = w*h*bytesPerPixel;
		rasterBacked = bitDepth >= 24;
		if (bitDepth >= 24) {
			raster = this.getWritableTile(w, h);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else {
			pixels = new byte[dataSize];
		}
		sourceMode = 1;
	}

	public final int readFrame(int len) {
		if (sourceMode == 0) {
			if (sizeAdjust == -1) {
				if (len != -1 && len != dataSize) {
					DSJUtils.logln(2, "NIOImage - size mismatch: "+len+" - expected: "+dataSize);				   					
					// Example: expected 640x480x3, but len = 648*480*3: round(933120 / 1440) =
					// 648, minus 640 gives 8 pixels, so 24 bytes. This is computed only once,
					// because sizeAdjust no longer equals -1 afterwards.
					sizeAdjust = Math.round((float)len/(height * bytesPerPixel)) - stride/bytesPerPixel;
					sizeAdjust *= bytesPerPixel;
				} 
			}
	
			try {
				// The bytes are copied straight when the pixels are not raster-backed or are
				// already top-down; below 24 bits only dataSize bytes are read.
				if (!rasterBacked || !bottomUp) {
					buffer.position(0);
					if(bitDepth >=24) buffer.get(pixels); else buffer.get(pixels, 0, dataSize);
				} else {
					// copy rows in reverse order
					int si = dataSize - stride;
					// Example: with 3 rows and a stride of 6, the source offsets 12, 6 and 0 go to
					// 0, 6 and 12, so the bottom row becomes the top row.
					int df = 0;
					while (si >= 0) {
						buffer.position(si);
						buffer.get(pixels, df, stride);
						si-= stride;
						df+= stride;   				
					}
				}
				if (bitDepth == 32)
					convertPixels();
			} catch (Exception e) {				
				// Errors are only printed, so the frame may be partly copied; readFrame returns 0
				// in every case.
				e.printStackTrace();
			} 
		} else if (sourceMode == 1) {
			try {   			
				if (!rasterBacked || !bottomUp) {
					mappedBuffer.position(0);
					if(bitDepth >=24) mappedBuffer.get(pixels); else mappedBuffer.get(pixels, 0, dataSize);   				
				} else {
					// copy rows in reverse order
					int si = dataSize - stride;
					int df = 0;
					while (si >= 0) {
						mappedBuffer.position(si);
						mappedBuffer.get(pixels, df, stride);
						si-= stride;
						df+= stride;   				
					}
				}
				if (mirrored)				
					swapRowHalves();
				if (bitDepth == 32)
					convertPixels();
			} catch (Exception e) {			
				e.printStackTrace();
			} 
		}

		return 0;  	
	}

	private void convertPixels() {
		int brg; 
		// Example: the bytes a, b, c, d become 255-d, a, b, c. The byte cast gives the same result
		// for signed input, since 0xF0 (-16) gives 271, which casts to 0x0F.
		for (int k=0; k<dataSize; k+= 4) {	            		
			// shift bytes up by one, inverted last byte goes first
			brg = 0xff - pixels[k+3];                
			pixels[k+3] = pixels[k+2];
			pixels[k+2] = pixels[k+1];
			pixels[k+1] = pixels[k];
			pixels[k] = (byte)brg;                   
		}
	}

	/**
	 * Mirrors every row horizontally, pixel by pixel.
	 */
	private void swapRowHalves() {
		int f = stride >> 1;

		for (int r=0; r<height; ++r) {
			int i = r*stride;
			int s = 0;
			int e = stride - bytesPerPixel;	            		
			while (s < f-bytesPerPixel) {
				// tempPixel holds one pixel while the pixels at s and e trade places.
				System.arraycopy(pixels, i+s, tempPixel, 0, bytesPerPixel);
				System.arraycopy(pixels, i+e, pixels, i+s, bytesPerPixel);
				System.arraycopy(tempPixel, 0, pixels, i+e, bytesPerPixel);

				s+= bytesPerPixel;
				e-= bytesPerPixel;
			}																	   
		}               		 
	}

	final void close() {
		// Mode 0 has no file, so there is nothing to close; errors on close are ignored.
		if (sourceMode != 1) return;
		try {
			channel.close();
		} catch (Exception e) {}
		try {
			file.close();
		} catch (Exception e) {}
	}
}
