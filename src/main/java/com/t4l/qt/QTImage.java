package com.t4l.qt;

import com.t4l.Closet;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.PublicByteArrayOutputStream;
import com.t4l.reflect.Reflection;

import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDConstants;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/** QTImage: a convenient encapsulation of a QD Graphics object for the purpose
 *  of being able to read the pixels.
 */
public class QTImage {
	
	
		/** Writes the image to the given QuickTime QDGraphics.
		 * @param image The Java Image to write.
		 * @param gw The QuickTime Graphics to export to.
		 * @return The graphics you wrote to.
		 */
		public static QDGraphics paintImageInGWorld(final BufferedImage image, final QDGraphics gw) throws Exception {
			
			// The pooled buffer is borrowed here and always handed back in the finally block, even
			// if encoding or drawing throws.
			final byte[] buffer = Closet.getByteArray(BUFFER_SIZE);
			// Kept separately because the output stream may swap in a larger array when the JPEG
			// does not fit; the original must be the one returned to the pool.
			final byte[] originalBuffer = buffer;
			
			GraphicsExporter grex = null;
			QTHandle handle = null;
			DataRef dataRef = null;
			GraphicsImporter importer = null;
			
			try {
				
				final PublicByteArrayOutputStream out = new PublicByteArrayOutputStream(buffer);
				ImageUtilities.writeJPEG(image, out);
				
				out.close();
				
				grex=new GraphicsExporter(StdQTConstants.kQTFileTypeJPEG);
				// Wraps only the written bytes: the handle is sized to out.length, not the full
				// backing array, so trailing pool bytes are not read as JPEG data.
				handle=new QTHandle (out.array);
				handle.setSize(out.length);
				dataRef = new DataRef(handle);
				
				importer = new GraphicsImporter(dataRef);
				
				grex.setInputGraphicsImporter(importer);
				
				final QDRect rect = new QDRect(image.getWidth(), image.getHeight());
				
				// Source and destination rects are the same, so the image is drawn unscaled at the
				// origin of gw.
				grex.drawInputImage(gw, rect, rect);
				
				// A replaced array means BUFFER_SIZE was too small for this image; the larger
				// array is not pooled.
				if (out.array != originalBuffer) {
					ErrorManager.printOnce("QTImage Warning: intended buffer was resized from " + originalBuffer.length + " to " + out.array.length);
				}
				
				
			} finally {
				Closet.putByteArray(originalBuffer);
				
				// Each QuickTime object is disposed only if its construction was reached, so a
				// failure partway leaves no null dereference.
				if (handle != null) { handle.disposeQTObject(); }
				if (dataRef != null) { dataRef.disposeQTObject(); }
				if (importer != null) { importer.disposeQTObject(); }
				if (grex != null) { grex.disposeQTObject(); }
			}
			
			
			return gw;
		}
	
	
	/** Returns a BufferedImage based upon the data in this Pict.
	 * @param pict The QuickTime Pict
	 * @param d (Optional) The dimensions of the desired image.  Can be null
	 * to autodetect.
	 * @return The image which has been drawn to width x height pixels.
	 */
	public static BufferedImage getImageFromPict(final Pict pict, Dimension d) throws Exception {
		
		// Drawing happens in the constructor, so the pict is rendered at size d before the size
		// check below.
		final QTImage qtImage = new QTImage(pict, null, d);
		
		if (d == null) {
			d = qtImage.d;
		}
		// Make sure it is not too big:
		final long area = d.width * d.height;
		if (area > 4000000) {
			// The message reports the pict's own frame size, which differs from d when a size was
			// passed in.
			throw new RuntimeException("This image is too large (" + qtImage.d.width + "x" + qtImage.d.height
					+ ").  Please use a smaller image.");
		}
		
		try {
			final BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
			
			qtImage.updateImage(bi);
			
			return bi;
		} catch (OutOfMemoryError e) {
			// Logs the size that failed so the allocation error can be traced, then rethrows
			// unchanged.
			System.err.println("dimensions: " + d);
			throw e;
		}
	}
	
	
	@Override
	protected void finalize() {
		try {
			// Each object is disposed in its own try so a failure on the first still lets the
			// second be released.
			g.disposeQTObject();
		} catch (QTException e) {
			e.printStackTrace();
		}
		try {
			pixMap.disposeQTObject();
		} catch (QTException e) {
			e.printStackTrace();
		}
	}
	
	
	/** Creates a new image using a given Pict.
	 * @param pict The pict to create an image from.
	 */
	public QTImage(final Pict pict) throws QTException {
		this(pict, null, null);
		// The delegated constructor has already called initialize(), so this second call only
		// re-reads the same pixmap fields.
		initialize();
	}
	
	
	/** Used internally only.
	 */
	private QTImage(final Pict pict, final QDGraphics g, final Dimension d) throws QTException {
		if (d == null) {
			// With no size given, rect is the pict frame as is, so its origin may not be 0,0.
			rect = pict.getPictFrame();
			this.d = new Dimension(rect.getWidth(), rect.getHeight());
		} else {
			this.d = new Dimension(d.width, d.height);
			this.rect = new QDRect(0, 0, this.d.width, this.d.height);
		}
		
		if (g == null) {
			try {
				// Fixed 32-bit ARGB, so updateImage takes the first format branch for images made
				// this way.
				this.g = new QDGraphics(QDConstants.k32ARGBPixelFormat, rect);
			} catch (QTException e) {
				System.err.println("QTImage: Could not create a QDGraphics with the dimensions " + rect);
				throw e;
			}
		} else {
			this.g = g;
		}
		
		drawPict(pict);
		
		initialize();
	}
	
	
	/** Set media changes the minimum alpha value for pixels.  If it's zero
	 *  and has other pixels that are zero, the whole image will drop out.
	 *  That's fine for QT but is bad for us.
	 */
	private int minAlpha = 0;
	/**
	 * Reused by getImage() across calls and dropped to null after a failed update.
	 */
	BufferedImage internalImage;
	
	
	/** Set media changes the minimum alpha value for pixels.  If it's zero
	 *  and has other pixels that are zero, the whole image will drop out.
	 *  That's fine for QT but is bad for us.
	 *
	 *  Use this method to set the minimum alpha value for the whole image.
	 * @param a The alpha.
	 */
	public void setMinimumAlpha(final int a) {
		// Applied as a floor on every pixel's alpha in the 32-bit formats; 24-bit formats are
		// always fully opaque.
		this.minAlpha = a;
	}
	
	
	
	/** Adds the given pict to this image.
	 */
	public void drawPict(final Pict pict) throws QTException {
		// Draws into rect on the existing graphics, so it layers over what is already there rather
		// than clearing it.
		pict.draw(g, rect);
	}
	
	
	/** Initializes this QTImage to be a certain size with a 32-bit ARGB
	 *  pixel format.
	 */
	public QTImage(final Dimension d) throws QTException {
		// Zero or negative sides are rejected before any QuickTime object is created.
		if ((d.width > 0) && (d.height > 0)) {
			this.d = new Dimension(d);
			this.rect = new QDRect(0, 0, d.width, d.height);
			g = new QDGraphics(QDConstants.k32ARGBPixelFormat, rect);
			
			initialize();
		} else {
			throw new RuntimeException("The dimensions of a QTImage must be positive integers.");
		}
	}
	
	
	/** Initializes this QTImage with an already-made QDGraphics.
	 */
	public QTImage(final Dimension d, final QDGraphics g) throws QTException {
		this.d = new Dimension(d);
		this.rect = new QDRect(0, 0, d.width, d.height);
		if (g == null) {
			// Pixel format 0 is passed on to QDGraphics as is; the actual format is read back from
			// the pixmap in initialize().
			this.g = new QDGraphics(0, rect);
		} else {
			this.g = g;
		}
		
		initialize();
	}
	
	
	/** Performs this class's initializer duties.
	 */
	private void initialize() {
		// Caches the layout used to index the raw bytes: bpp is bytes per pixel and rl is bytes
		// per row, which can exceed width*bpp because of row padding.
		pixMap = g.getPixMap();
		pixelFormat = pixMap.getPixelFormat();
		bpp = pixMap.getPixelSize() / 8;
		rl = pixMap.getRowBytes();
	}
	
	
	/** Returns the internal QDGraphics.
	 */
	public QDGraphics getQDGraphics() {
		return g;
	}
	
	
	QDGraphics g;
	Dimension d;
	QDRect rect;
	Random r = new Random();
	
	
	/** Returns an internal BufferedImage updated with the current contents
	 * of this image, or null if the update failed.
	 */
	public BufferedImage getImage() {
		if (internalImage == null) {
			// Created once at the current size of d and reused after that.
			internalImage = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		}
		
		try {
			updateImage(internalImage);
		} catch (Exception e) {
			ErrorManager.printOnce(e);
			// Cleared so the next call allocates a fresh image instead of returning one that may
			// be half written.
			internalImage = null;
		}
		
		return internalImage;
	}
	
	/** Whether or not to flip this image.
	 */
	boolean flipHorizontal = false;
	
	
	/** Initialize the flip.
	 */
	public void setFlipHorizontal(final boolean b) {
		this.flipHorizontal = b;
	}
	
	
	public boolean isFlipHorizontal() {
		return flipHorizontal;
	}
	
	
	/** Used to wait for the destination image to load.
	 */
	MediaTracker tracker = new MediaTracker(new JPanel());
	
	
	/** Writes the image to the given BufferedImage.  Its type
	 * must be TYPE_INT_ARGB.
	 * @param image The image to update. Cannot be null.
	 */
	public void updateImage(final BufferedImage image) {
		updateImage(image, false);
	}
	
	private int pixelFormat;
	private byte[] qtData;
	private int bpp;
	private int rl;
	private boolean copiedQTPixMap;
	private PixMap pixMap;
	int bit8;
	int bit7;
	int bit6;
	int bit5;
	

	
	/** Writes the image to the given BufferedImage.  Its type
	 * must be TYPE_INT_ARGB.
	 * @param dest The image to update. Cannot be null.
	 * @param identifyChanges If true, then the method will return true if the destination
	 *        was changed due to this image's rendered update.
	 */
	public boolean updateImage(final BufferedImage dest, final boolean identifyChanges) {
		if (dest == null) {
			throw new NullPointerException();
		}
		if (dest.getType() != BufferedImage.TYPE_INT_ARGB) {
			throw new IllegalArgumentException("This method is only designed to work with BufferedImages of type INT_ARGB.  Illegal type " + Reflection.nameStaticField(BufferedImage.class, new Integer(dest.getType())));
		}
		
		boolean didChange = false;
		
		int red, green, blue, alpha, x, y, n, m;
		
		// Locks on the destination so two threads do not write into the same BufferedImage at
		// once.
		synchronized (dest) {
			
			copiedQTPixMap = false;
			try {
				if (qtData != null) {
					// After the first call, pixels are copied into the existing array to avoid
					// allocating each time.
					pixMap.getPixelData().copyToArray(0, qtData, 0, qtData.length);
					copiedQTPixMap = true;
				}
			} catch (Exception e) {
				System.err.println("QTImage: The following error occurred while trying to gather the QT image...");
				e.printStackTrace();
			}
			
			if (!copiedQTPixMap) {
				// First call, or a failed copy: allocate a new array from the pixel data.
				qtData = pixMap.getPixelData().getBytes();
			}
			
			red = 0;
			green = 0;
			blue = 0;
			alpha = 0;
			x = 0;
			y = 0;
			m = 0;
			n = 0;
			// Despite the name, this becomes true once any pixel has alpha greater than 0.
			boolean everZero = false;
			// Pooled array of width*height ints; it is returned to the pool after writing back to
			// dest.
			final int[] newArray = Closet.getIntArray(d.width * d.height);
			
			final boolean debug = Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive();
			
			if (debug) {
				System.out.println("Pixel format: " + Reflection.nameStaticField(QDConstants.class, new Integer(pixelFormat)));
			}
			
			if (identifyChanges) {
				// Pre-filled with the current dest pixels so each new pixel can be compared before
				// it overwrites its slot.
				dest.getRaster().getDataElements(0, 0, d.width, d.height, newArray);
			}
			
			while (y < d.height) {
				if (flipHorizontal) {
					// Mirrors the column: for width 4, x=0 goes to column 3 and x=3 goes to column
					// 0.
					n = (d.width * y) + ((d.width) - x) - 1;
				} else {
					n = (d.width * y) + x;
				}
				// Byte offset into the source uses the padded row length rl, not width*bpp.
				m = (y * rl) + (x * bpp);
				
				if (pixelFormat == QDConstants.k32ARGBPixelFormat) {
					// Masking with 0xFF turns the signed byte into 0..255; a raw byte of -1
					// becomes 255.
					alpha = Math.max(minAlpha, qtData[m+0] & ((1<<8) - 1));
					red   = qtData[m+1] & ((1<<8) - 1);
					green = qtData[m+2] & ((1<<8) - 1);
					blue  = qtData[m+3] & ((1<<8) - 1);
				} else if (pixelFormat == QDConstants.k32ABGRPixelFormat) {
					alpha = Math.max(minAlpha, qtData[m+0] & ((1<<8) - 1));
					blue  = qtData[m+1] & ((1<<8) - 1);
					green = qtData[m+2] & ((1<<8) - 1);
					red   = qtData[m+3] & ((1<<8) - 1);
				} else if (pixelFormat == QDConstants.k32BGRAPixelFormat) {
					blue  = qtData[m+0] & ((1<<8) - 1);
					green = qtData[m+1] & ((1<<8) - 1);
					red   = qtData[m+2] & ((1<<8) - 1);
					alpha = Math.max(minAlpha, qtData[m+3] & ((1<<8) - 1));
				} else if (pixelFormat == QDConstants.k32RGBAPixelFormat) {
					red   = qtData[m+0] & ((1<<8) - 1);
					green = qtData[m+1] & ((1<<8) - 1);
					blue  = qtData[m+2] & ((1<<8) - 1);
					alpha = Math.max(minAlpha, qtData[m+3] & ((1<<8) - 1));
				} else if (pixelFormat == QDConstants.k24BGRPixelFormat) {
					blue  = qtData[m+0] & ((1<<8) - 1);
					green = qtData[m+1] & ((1<<8) - 1);
					red   = qtData[m+2] & ((1<<8) - 1);
					alpha = 0xFF;
				} else if (pixelFormat == QDConstants.k24RGBPixelFormat) {
					red   = qtData[m+0] & ((1<<8) - 1);
					green = qtData[m+1] & ((1<<8) - 1);
					blue  = qtData[m+2] & ((1<<8) - 1);
					alpha = 0xFF;
				} else {
					// For an unknown format the channel values from the previous pixel are carried
					// over unchanged.
					final String s = Reflection.nameStaticField(QDConstants.class, new Integer(pixelFormat));
					ErrorManager.printOnce("Unrecognized pixel format: " + s + " (" + pixelFormat + ")");
				}
				
				// Packs into INT_ARGB order; alpha 255 shifted left by 24 yields a negative int,
				// which is still the correct bit pattern.
				final int argb = (alpha << 24) + (red << 16) + (green << 8) + blue;
				
				// Check whether it changed:
				if (identifyChanges && !didChange) {
					// Once one difference is found, the comparison stops for the rest of the
					// pixels.
					if (argb != newArray[n]) {
						didChange = true;
					}
				}
				
				newArray[n] = argb;
				x += 1;
				
				if (alpha > 0) {
					everZero = true;
				}
				
				
				if (x == d.width) {
					x = 0;
					y += 1;
				}
			}
			
			
			// End of outer while loop
			
			
			/* If no pixel has any alpha, the whole image would be transparent.
			 * In that case, make it opaque:
			 */
			if (everZero == false) {
				if (debug) {
					System.out.println("QTImage: no opaque pixels found, so I'm making them all opaque");
				}
				
				// Turn on alpha but preserve the rest of the color:
				for (int i = 0; i < newArray.length; i++) {
					// Keeps the low 24 color bits and subtracts 1<<24, which sets the top byte to
					// 0xFF. Example: 0x00123456 becomes 0xFF123456.
					final int c = (newArray[i] & ((1<<24) - 1)) - (1<<24);
					newArray[i] = c;
				}
			}
			
			
			//  Write this data back into the BufferedImage.
			dest.getRaster().setDataElements(0, 0, d.width, d.height, newArray);
			Closet.putIntArray(newArray);
			
			
			// Waits on dest through the tracker before returning; the tracker is shared, so the
			// image is removed again after waiting.
			tracker.addImage(dest, 0);
			try {
				tracker.waitForAll();
			} catch (Exception e) {
				System.err.println("An exception occurred while waiting for an image to load.");
				e.printStackTrace();
			}
			tracker.removeImage(dest);
			
		}
		
		return didChange;
	}
	
	
	
	
	
	/** This method attempts to modify the given PixMap with the given image.
	 */
	@SuppressWarnings("unused")
	private static void copyImageToPixMap(final BufferedImage input, final PixMap output) throws Exception {
		if (input == null || output == null) {
			throw new NullPointerException();
		}
		if (input.getType() != BufferedImage.TYPE_INT_ARGB) {
			throw new IllegalArgumentException("This method is only designed to work with BufferedImages of type INT_ARGB.  Illegal type " + Reflection.nameStaticField(BufferedImage.class, new Integer(input.getType())));
		}
		
		// Load the image:
		final MediaTracker tracker = new MediaTracker(new JPanel());
		tracker.addImage(input, 0);
		try {
			tracker.waitForAll();
		} catch (Exception e) {
			System.err.println("An exception occurred while waiting for an image to load.");
			e.printStackTrace();
		}
		tracker.removeImage(input);
		
		synchronized (input) {
			
			int red, green, blue, alpha;
			red = 0;
			green = 0;
			blue = 0;
			alpha = 0;
			
			
			final int qtPixelFormat = output.getPixelFormat();
			final int qtRowLength = output.getRowBytes();
			final int qtBitsPerPixel = output.getPixelSize();
			final int qtBytesPerPixel = qtBitsPerPixel / 8;
			final int qtDataSize = output.getPixelData().getSize();
			
			final int imageWidth = input.getWidth();
			final int imageHeight = input.getHeight();
			
			
			// Requires tightly packed rows: any row padding in the pixmap makes the size larger
			// and this check throws.
			if (qtDataSize != imageHeight * imageWidth * qtBytesPerPixel) {
				throw new RuntimeException("Sizes do not match to copy to QDGraphics: " + imageWidth + "x" + imageHeight + " " + qtDataSize + " " + qtBytesPerPixel + " " + qtRowLength + " " + qtPixelFormat);
			}
			
			
			final int[] imageData = Closet.getIntArray(input.getWidth() * input.getHeight());
			final byte[]  qtData = Closet.getByteArray(qtDataSize);
			input.getRaster().getDataElements(0, 0, imageWidth, imageHeight, imageData);
			
			
			
			final boolean debug = Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive();
			
			if (debug) {
				System.out.println("Pixel format: " + Reflection.nameStaticField(QDConstants.class, new Integer(output.getPixelFormat())));
			}
			
			for (int y = 0; y < imageHeight; y++) {
				for (int x = 0; x < imageWidth; x++) {
					final int qtDataLocation = (y * qtRowLength) + (x * qtBytesPerPixel);
					final int javaDataLocation = (y * imageWidth) + x;
					
					final int imageValue = imageData[javaDataLocation];
					
					// Splits an INT_ARGB value into its channels; 0x80FF0010 gives alpha 128, red
					// 255, green 0, blue 16.
					blue  = imageValue & ((1<<8) - 1);
					green = (imageValue >> 8)  & ((1<<8) - 1);
					red   = (imageValue >> 16) & ((1<<8) - 1);
					alpha = (imageValue >> 24) & ((1<<8) - 1);
					
					if (qtPixelFormat == QDConstants.k32ARGBPixelFormat) {
						qtData[qtDataLocation + 0] = (byte)alpha;
						qtData[qtDataLocation + 1] = (byte)red;
						qtData[qtDataLocation + 2] = (byte)green;
						qtData[qtDataLocation + 3] = (byte)blue;
					} else if (qtPixelFormat == QDConstants.k32ABGRPixelFormat) {
						qtData[qtDataLocation+0] = (byte)alpha;
						qtData[qtDataLocation+1] = (byte)blue;
						qtData[qtDataLocation+2] = (byte)green;
						qtData[qtDataLocation+3] = (byte)red;
					} else if (qtPixelFormat == QDConstants.k32BGRAPixelFormat) {
						qtData[qtDataLocation+0] = (byte)blue;
						qtData[qtDataLocation+1] = (byte)green;
						qtData[qtDataLocation+2] = (byte)red;
						qtData[qtDataLocation+3] = (byte)alpha;
					} else if (qtPixelFormat == QDConstants.k32RGBAPixelFormat) {
						qtData[qtDataLocation+0] = (byte)red;
						qtData[qtDataLocation+1] = (byte)green;
						qtData[qtDataLocation+2] = (byte)blue;
						qtData[qtDataLocation+3] = (byte)alpha;
					} else if (qtPixelFormat == QDConstants.k24BGRPixelFormat) {
						qtData[qtDataLocation+0] = (byte)blue;
						qtData[qtDataLocation+1] = (byte)green;
						qtData[qtDataLocation+2] = (byte)red;
					} else if (qtPixelFormat == QDConstants.k24RGBPixelFormat) {
						qtData[qtDataLocation+0] = (byte)red;
						qtData[qtDataLocation+1] = (byte)green;
						qtData[qtDataLocation+2] = (byte)blue;
					} else {
						final String s = Reflection.nameStaticField(QDConstants.class, new Integer(qtPixelFormat));
						ErrorManager.printOnce("Unrecognized pixel format: " + s + " (" + qtPixelFormat + ")");
					}
				}
			}
			
			// The pixmap is written in one copy only after every pixel has been converted.
			output.getPixelData().copyFromArray(0, qtData, 0, qtDataSize);
			Closet.putIntArray(imageData);
			Closet.putByteArray(qtData);
		 }
	}
	
	

	
	/** The amount of data to keep in memory for copying QuickTime pictures.
	 */
	private static int BUFFER_SIZE = 1024 * 1024;
}
