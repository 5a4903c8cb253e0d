/*
 * Fills device pixel rows for an RGB rectangle gradient. The constructor stores the inverse of the
 * device transform. getRaster maps each device pixel back into user space, where red, green and
 * blue are each either a fixed value or a linear ramp across the stored bounds, clamped to [0, 1]
 * outside them. Pixels are written as packed RGB ints into one working raster that is reused until
 * a request outgrows it, so each returned raster is overwritten by the next getRaster call.
 * RGBRectanglePaint hands out the same instance while its transform stays equal, so this state is
 * shared across paint calls.
 */
package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

class RGBRectanglePaintContext implements PaintContext {

	/**
	 * Copies of the sentinel constants; a component equal to one of these is a ramp, and any other
	 * value is used as a fixed level.
	 */
	private static float TOP_TO_BOTTOM = RGBRectanglePaint.TOP_TO_BOTTOM;
	private static float LEFT_TO_RIGHT = RGBRectanglePaint.LEFT_TO_RIGHT;
	private static float RIGHT_TO_LEFT = RGBRectanglePaint.RIGHT_TO_LEFT;
	private static float BOTTOM_TO_TOP = RGBRectanglePaint.BOTTOM_TO_TOP;
	
	/**
	 * Packed 24-bit RGB model with no alpha mask, so the top byte of each pixel int is not read as
	 * alpha and the output is opaque.
	 */
	static ColorModel xrgbmodel =
	    new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);

	Rectangle2D cBounds; //stands for context bounds
	
	/**
	 * Inverse transform in AffineTransform.getMatrix order: m00, m10, m01, m11, m02, m12.
	 */
	double m[]= new double[6];
	WritableRaster working; 
	ColorModel model;
	
	float red;
	float green;
	float blue;
	boolean useWebSafe;
	
	public RGBRectanglePaintContext(
	    float red, float green, float blue, 
	    Rectangle2D bounds, 
	    boolean useWebSafe, 
	    AffineTransform transform) throws NoninvertibleTransformException {
		
		// m maps device space back into user space
		
		// This call MAY throw a NoninvertibleTransformException
		AffineTransform tInv = transform.createInverse();
		tInv.getMatrix(m);
		
		// m[0] & m[1] are applied to the device X (horizontal)
		// m[2] & m[3] are applied to the device Y (vertical)
		// m[4], m[5] are the translations of X and Y respectively
		
		this.useWebSafe = useWebSafe;
		this.red = red;
		this.green = green;
		this.blue = blue;
		// Cloned so the gradient keeps the bounds it was built with.
		this.cBounds = (Rectangle2D) bounds.clone();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.PaintContext#dispose()
	 */
	public void dispose() {
		// With the raster dropped, the next getRaster allocates a fresh one.
		working = null;
	}

	/* (non-Javadoc)
	 * @see java.awt.PaintContext#getColorModel()
	 */
	public ColorModel getColorModel() {
		return xrgbmodel;
	}

	/* (non-Javadoc)
	 * @see java.awt.PaintContext#getRaster(int, int, int, int)
	 */
	public Raster getRaster(int x, int y, int w, int h) {
		// The cached raster may be larger than the request; it is replaced only when it is
		// narrower than w or shorter than h.
		if ((working == null) ||
					(working.getWidth() < w) || (working.getHeight() < h))
		{
		    working = getColorModel().createCompatibleWritableRaster(w, h);
		}
		
		WritableRaster raster = working;
		DataBufferInt rasterDB = (DataBufferInt) raster.getDataBuffer();
		int[] pixels = rasterDB.getBankData()[0];
		int off = rasterDB.getOffset();
		int scanlineStride = ((SinglePixelPackedSampleModel)
						  raster.getSampleModel()).getScanlineStride();
		// Number of ints to skip at the end of each row when the raster is wider than w; a stride
		// of 200 and a w of 150 give 50.
		int adjust = scanlineStride - w;
		
		fillRaster(pixels, off, adjust, x, y, w, h);
		
		return raster;
	}

	void fillRaster(int pixels[], int off, int adjust,
	                        int x, int y, int w, int h)
	{
		int initialOffset = off;
		int rowLimit = x+w;
		int startOff = 0, j = 0;
		
		float X = 0f, Y = 0f;
		
		// placing m[0]..m[5] into local variables will avoid several array lookups in the for loop.
		float a00 = (float) m[0]; float a10 = (float) m[1];
		float a01 = (float) m[2]; float a11 = (float) m[3];
		float a02 = (float) m[4]; float a12 = (float) m[5];
		
		int r = 0, g = 0, b = 0;
		
		// cache the bounds in local variables
		float bx = (float) cBounds.getX();
		float bw = (float) cBounds.getWidth();
		
		float by = (float) cBounds.getY();
		float bh = (float) cBounds.getHeight();
		
		// One pass per device row; off walks the pixel array and rowLimit marks where this row's w
		// pixels end.
		for(int i = 0; i < h; i++) {
			rowLimit = off + w; 
			startOff = off;
			j = x + off - startOff;
			// user space coordinates of the first pixel in this row
			X = (a00 * j) + (a01 * (y + i)) + (a02);
			Y = (a10 * j) + (a11 * (y + i)) + (a12);
			while (off < rowLimit) {
				float red;
				// A right-to-left ramp is the mirror of left-to-right: 1 at the left edge, falling
				// to 0 at the right.
				if (this.red == RIGHT_TO_LEFT) {
					if (X < bx) 
						red = 1;
					else if (X > bx + bw)
						red = 0;
					else
						red = 1 - (X - bx) / bw;
				} else if (this.red == LEFT_TO_RIGHT) {
					// A left-to-right ramp is the fraction of the width covered; with bx 10 and bw
					// 100, an X of 35 gives 0.25, and an X left of the bounds clamps to 0.
					if (X < bx)
						red = 0;
					else if (X > bx + bw)
						red = 1;
					else
						red = (X - bx) / bw;
				} else if (this.red == TOP_TO_BOTTOM) {
					// The vertical ramps work the same way, using Y with the bounds' top and
					// height.
					if (Y < by)
						red = 0;
					else if (Y > by + bh)
						red = 1;
					else
						red = (Y - by) / bh;
				} else if (this.red == BOTTOM_TO_TOP) {
					if (Y < by)
						red = 1;
					else if (Y > by + bh)
						red = 0;
					else
						red = 1 - (Y - by) / bh;
					} else {
						red = this.red;
					}
						
				float blue;
				if (this.blue == RIGHT_TO_LEFT) {
					if (X < bx) 
						blue = 1;
					else if (X > bx + bw)
						blue = 0;
					else
						blue = 1 - (X - bx) / bw;
				} else if (this.blue == LEFT_TO_RIGHT) {
					if (X < bx)
						blue = 0;
					else if (X > bx + bw)
						blue = 1;
					else
						blue = (X - bx) / bw;
				} else if (this.blue == TOP_TO_BOTTOM) {
					if (Y < by)
						blue = 0;
					else if (Y > by + bh)
						blue = 1;
					else
						blue = (Y - by) / bh;
				} else if (this.blue == BOTTOM_TO_TOP) {
					if (Y < by)
						blue = 1;
					else if (Y > by + bh)
						blue = 0;
					else
						blue = 1 - (Y - by) / bh;
					} else {
						blue = this.blue;
					}					
					
				float green;
				if (this.green == RIGHT_TO_LEFT) {
					if (X < bx) 
						green = 1;
					else if (X > bx + bw)
						green = 0;
					else
						green = 1 - (X - bx) / bw;
				} else if (this.green == LEFT_TO_RIGHT) {
					if (X < bx)
						green = 0;
					else if (X > bx + bw)
						green = 1;
					else
						green = (X - bx) / bw;
				} else if (this.green == TOP_TO_BOTTOM) {
					if (Y < by)
						green = 0;
					else if (Y > by + bh)
						green = 1;
					else
						green = (Y - by) / bh;
				} else if (this.green == BOTTOM_TO_TOP) {
					if (Y < by)
						green = 1;
					else if (Y > by + bh)
						green = 0;
					else
						green = 1 - (Y - by) / bh;
				} else {
					green = this.green;
				}					
				
				// Truncates to 0..255; 0.25 becomes (int) 63.75 = 63.
				r = (int) (red * 255);
				g = (int) (green * 255);
				b = (int) (blue * 255);
				
				// Snaps each channel to a multiple of 51, with the breakpoints near the halfway
				// marks; 63 falls in 26..76 and becomes 51, and 127 becomes 102.
				if (useWebSafe) {
					if( r <= 25 ) {
						r = 0;
					} else if (r <= 76) {
						r = 51;
					} else if (r <= 127) {
						r = 102;
					} else if (r <= 178) {
						r = 153;
					} else if (r <= 229) {
						r = 204;						
					} else {
						r = 255;
					}
					
					if( g <= 25 ) {
						g = 0;
					} else if (g <= 76) {
						g = 51;
					} else if (g <= 127) {
						g = 102;
					} else if (g <= 178) {
						g = 153;
					} else if (g <= 229) {
						g = 204;						
					} else {
						g = 255;
					}
		
					if( b <= 25 ) {
						b = 0;
					} else if (b <= 76) {
						b = 51;
					} else if (b <= 127) {
						b = 102;
					} else if (b <= 178) {
						b = 153;
					} else if (b <= 229) {
						b = 204;						
					} else {
						b = 255;
					}
				}
				// r goes in bits 16-23, g in bits 8-15 and b in bits 0-7.
				pixels[off++] = (0xff000000 |
								       (r << 16) |
				        			   (g << 8)  |
									   (b << 0));
				
				// step to the next pixel in user space
				X = (a00 + X);
				Y = (a10 + Y);
			}
			// Skips the stride padding so the next row starts at the beginning of its scanline.
			off += adjust;
		}
	}

}
