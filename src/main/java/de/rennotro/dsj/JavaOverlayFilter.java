/*
 * Java side of a native overlay filter that has one input pin and one output pin. It sizes an
 * off-screen image to the graph's media dimensions and hands out that image's Graphics2D for
 * drawing. submitFrame passes the image's raw bytes, a key colour and an alpha to native code.
 * When native code reports a different frame size, the image is rebuilt at that size and an
 * exception tells the caller to draw again.
 */
package de.rennotro.dsj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public class JavaOverlayFilter extends DSFilter {

	private Graphics2D g;
	private byte[] pixels;
	private int bitDepth, w, h;	
	/**
	 * -1 is the byte 0xFF, the full alpha value.
	 */
	private byte alpha = -1;
	private Color k;	
    
	/**
	 * Running state
	 */
	public static final int RUNNING = 0;

	/**
	 * Blocking state
	 */	
	public static final int BLOCKING = 1;
	
	/**
	 * Callback-driven state
	 */
	public static final int CALLBACK = 2;
	
	/**
	 * Starts as black's ARGB value; setKeyColor replaces it with a value in a different byte
	 * order.
	 */
	private long key = (long)Color.black.getRGB();
	
	JavaOverlayFilter(long graph, int bitDepth) {
		super("dsj_JavaOverlayFilter", "{1F977E5C-302D-4be7-AC6D-994C76DD003F}", graph);
		filterPointer = nativeGetFilterPointer(graph, "dsj_JavaOverlayFilter");		
		
		DSFilterInfo dsi = getFilterInfo();
		DSFilterInfo.DSPinInfo dspi = dsi.addEmptyPin();
		dspi.direction = 0;
		dspi.name = "Output";
		dspi.id = "Output";
			
		dspi = dsi.addEmptyPin();
		dspi.direction = 1;
		dspi.name = "Input";
		dspi.id = "Input";
			
		DSFiltergraph dsfg = DSEnvironment.getGraph(graph);
		Dimension d = dsfg.getMediaDimension();
		
		this.bitDepth = bitDepth;
		w = (int)d.getWidth();
		h = (int)d.getHeight();
		// A depth of 24 gives three bytes per pixel, and any other depth gives four. pixels is the
		// image's own backing array, so drawing through g changes the bytes that submitFrame
		// sends.
		BufferedImage bi = new BufferedImage(w, h, this.bitDepth == 24 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
		g = bi.createGraphics();
		pixels = ((DataBufferByte)bi.getWritableTile(w, h).getDataBuffer()).getData();
	}   

	public void setKeyColor(Color c) {
		k = c;
		// The bytes are packed as alpha, blue, green, red from high to low. Opaque pure red gives
		// the int 0xFF0000FF, which is then widened to long. The background is set so that
		// clearRect fills with the key colour.
		key = ((c.getAlpha()&0xff)<<24 | (c.getBlue()&0xff)<<16 | (c.getGreen()&0xff)<<8 | (c.getRed()&0xff));
		g.setBackground(k);
	}
	
	public Color getKeyColor() {
		return k;
	}
	
	public void setAlpha(float a) {		
		// A value from 0 to 1 is scaled to 0 to 255 and stored as a signed byte: 1.0 gives 255,
		// stored as -1, and 0.5 gives 127.
		alpha = (byte)(255 * a);		
	}
	
	public byte getAlpha() {
		return alpha;
	}
		
	public int getBitDepth() {
		return bitDepth;
	}
	
	public int getWidth() {
		return w;
	}
	
	public int getHeight() {
		return h;
	}

	public Graphics2D getDrawingSurface() {
		return g;	
	}

	public int submitFrame() {
		int f;
		
		if (getGraph() == null || !getGraph().getActive()) throw new DSJException("Graph not Active", DSJException.E_NOT_ACTIVE);
		
		// a positive result carries the new frame size (width << 12 | height)
		if ((f = setOverlayBuffer(graphPointer, pixels, key, alpha)) > 0) {
			// Example: f = (640 << 12) | 480 gives w = 640 and h = 480; the height fits in 12
			// bits, 0 to 4095.
			w = f>>12;
			h = f&0xFFF;
			BufferedImage bi = new BufferedImage(w, h, this.bitDepth == 24 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
			g = bi.createGraphics();
			pixels = ((DataBufferByte)bi.getWritableTile(w, h).getDataBuffer()).getData();
			// The new image has a new Graphics2D, so a surface taken earlier from
			// getDrawingSurface no longer reaches the bytes that are sent; callers must fetch it
			// again and redraw.
			throw new ArrayIndexOutOfBoundsException("Image size changed");
		}
		
		return f;
	}


	native int setOverlayBuffer(long graph, byte[] source, long key, byte alpha);

}
