package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.util.WeaklyReferencedRunnable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A factory that produces images and keeps a cache for images not in use.
 */
public class ImageFactory {

	/**
	 * Used as a key to store images in a table.
	 */
	private static class ImageKey {

		/**
		 * The width of the cached images.
		 */
		int width;

		/**
		 * The height of the cached images.
		 */
		int height;

		/**
		 * The type of the cached images.
		 */
		int type;

		/**
		 * The last time the images where used, stored in milliseconds
		 */
		long time;

		public String toString()
		{
			return "ImageKey[ width=" + width + " height=" + height + " type=" + type + " time=" + time + "]";
		}

		/**
		 * Creates a new instance representing a specific set of images
		 * @param width The width of the images
		 * @param height The height of the images
		 * @param type The images' type
		 */
		public ImageKey(int width, int height, int type)
		{
			this.width = width;
			this.height = height;
			this.type = type;
			time = System.currentTimeMillis();
		}

		/**
		 * Creates a new key from an image
		 * @param image The image to create the key from
		 */
		public ImageKey(BufferedImage image) {
			width = image.getWidth();
			height = image.getHeight();
			type = image.getType();
			time = System.currentTimeMillis();
		}

		/**
		 * The hashcode for an image key is width*height*type
		 */
		@Override
		public int hashCode()
		{
			// Keys that are equal under equals() always yield the same product, so this hash is
			// consistent with equality. Different sizes can still collide, for example 10x20 and
			// 20x10 of the same type.
			return width * height * type;
		}

		/**
		 * Two keys are equal if they have the same width, height and type.
		 */
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof ImageKey))
				return false;
			ImageKey k = (ImageKey) obj;
			if((width == k.width) && (height == k.height)) {
				if(type == k.type) {
					// set both of them to the same time, whichever
					// is greater
					long t = Math.max(time,k.time);
					// This mutates the time of both keys. Time takes no part in hashCode, so a key
					// already stored stays in the same bucket.
					time = t;
					k.time = t;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The number of milliseconds images are allowed to be cached before
	 * eligible for removal.
	 */
	public static long LIFETIME = 5000;

	/**
	 * The table of images.
	 */
	Hashtable<ImageKey, Vector<BufferedImage>> imageTable = new Hashtable<ImageKey, Vector<BufferedImage>>();
	
	private static Hashtable<String, Integer> checkoutTraces;

	/**
	 * A class that attempts to remove expired images from the cache.
	 */
	static class CleanRunnable extends WeaklyReferencedRunnable<ImageFactory> {

		/**
		 * Creates a new instance associated with a specific factory
		 * @param f The factory this instance cleans
		 */
		CleanRunnable(ImageFactory f) {
			super(f);
		}

		@Override
		public void run(ImageFactory f) {
			long t = System.currentTimeMillis();
			synchronized(f) {
				Iterator<ImageKey> i = f.imageTable.keySet().iterator();
				while(i.hasNext()) {
					ImageKey key = i.next();
					long time = key.time;
					// Removing the key drops its whole vector of cached images at once. An entry
					// expires only when no checkout or checkin of that size and type has compared
					// equal to it for LIFETIME milliseconds.
					if((t - time) > LIFETIME)
						i.remove();
				}
			}
		}
	}

	/**
	 * Creates a new image factory
	 */
	public ImageFactory() {
		// The runnable holds the factory through WeaklyReferencedRunnable, so scheduling it here
		// does not keep the factory reachable on its own. The value 500 is passed to the scheduler
		// as given.
		BackgroundRunnableScheduler.scheduleTimedRunnable(new CleanRunnable(this),500);
	}

	/**
	 * Gets an image of a specific size, of type <code>TYPE_INT_ARGB</code>. Returned image contents are undefined.
	 * This image must be given back by calling {@link #checkinImage} since programs should
	 * try to recycle unused images.
	 * @param w The desired width
	 * @param h The desired height
	 * @return A stock image of the desired width and height. Image contents are undefined
	 */
	public BufferedImage checkoutImage(int w, int h) {
		return checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB,false);
	}

	/**
	 * Gets an image of a specific size and type, but unspecified contents.  This image must be given
	 * back by passing it to {@link #checkinImage}, since programs should try to recycle unused images.
	 * @param w The desired width
	 * @param h The desired height
	 * @param type The desired type defined in {@link BufferedImage}
	 * @return A stock image of the desired width, height and type, but with undefined contents.
	 */
	public BufferedImage checkoutImage(int w, int h, int type) {
		return checkoutImage(w,h,type,false);
	}

	/**
	 * Gets an image of any size within a 200-pixel tolerance to the parameter values.  This image must be given back by
	 * passing it to {@link #checkinImage}, since programs should try to recycle unused images.<br>
	 * <br>
	 * This method is intended to be used by programs that need a
	 * scratch image, but don't necessarily care if the image takes
	 * up the entire bounds given as long as the graphics context is clipped.
	 * Note: if a new image is created, it does not take advantage of system-compatible images.
	 * @param w The width of the image. The returned image must be at least this wide
	 * @param h The height of the image. The returned image must be at least this high
	 * @param type The requested type of the returned image
	 * @param clear if true, a cached image that is returned is cleared ( set to [0,0,0,0] )
	 * @return An image fulfilling the given requirements; a new one is created if none is cached.
	 */
	public BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear) {
		return checkoutAnyImage(w,h,type,clear,200);
	}


	/**
	 * Gets an image of any size within a certain tolerance to the parameter values.  This image must be given back by
	 * passing it to {@link #checkinImage}, since programs should try to recycle unused images.<br>
	 * <br>
	 * This method is intended to be used by programs that need a
	 * scratch image, but don't necessarily care if the image takes
	 * up the entire bounds given as long as the graphics context is clipped.
	 * Note: if a new image is created, it does not take advantage of system-compatible images.
	 * @param w The width of the image. The returned image must be at least this wide
	 * @param h The height of the image. The returned image must be at least this high
	 * @param type The requested type of the returned image
	 * @param clear if true, a cached image that is returned is cleared ( set to [0,0,0,0] )
	 * @param tolerance How much bigger the width and height can be than the requested width and height
	 * @return An image fulfilling the given requirements; a new one is created if none is cached.
	 */
	public BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear, int tolerance)
	{
		// An OutOfMemoryError is caught only so the requested size and a stack trace can be
		// logged. It is then rethrown unchanged.
		try
		{
			BufferedImage ret = null;
			synchronized(this) {
				ImageKey min = null;
				int minValue = -1;
	
				Iterator<ImageKey> i = imageTable.keySet().iterator();
				while(i.hasNext()) {
					ImageKey key = i.next();
					Vector<BufferedImage> vector = imageTable.get(key);
					// A candidate must be at least w by h, at most tolerance larger in each
					// dimension, of exactly the same type, and still hold at least one cached
					// image. Empty vectors stay in the table after their last image is removed, so
					// the size test is needed.
					if
					(
						(w <= key.width) &&
						(key.width <= (w + tolerance)) &&
						(h <= key.height) &&
						(key.height <= (h + tolerance)) &&
						(key.type == type) &&
						(vector != null) &&
						(vector.size() > 0)
					) {
						// The total extra pixels over both sides decide the best fit. For a
						// 100x100 request, a 150x120 image scores 70 and beats a 110x200 image,
						// which scores 110. On a tie, the first key the iterator returns is kept.
						int value = (key.width - w) + (key.height - h);
						if((min == null) || (value < minValue)) {
							min = key;
							minValue = value;
						}
					}
				}
				if(min != null) {
					Vector<BufferedImage> vector = imageTable.get(min);
					BufferedImage bi = vector.remove(0);
					if(clear) {
						// clear the image
						Graphics2D g = bi.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0,0,bi.getWidth(),bi.getHeight());
						g.dispose();
					}
					ret = bi;
				}
			}
			// Logging runs outside the lock and touches the static checkoutTraces table. Every 20
			// checkouts from an identical stack trace print that trace once, and its count then
			// starts over.
			if(Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive())
			{
				if(checkoutTraces == null)
					checkoutTraces = new Hashtable<String,Integer>();
				System.out.println("	...checkoutAnyImage called for " + w+ "x" + h + " type=" + type + " tolerance=" + tolerance);
	
				String s = ErrorManager.getStackTrace();
				Integer traceCount = checkoutTraces.get(s);
				if((traceCount == null) || (traceCount < 20))
				{
					int count = 0;
					if(traceCount != null) count = traceCount;
					checkoutTraces.put(s,new Integer(count + 1));
				} else
				{
					System.err.println("This stack trace has occurred 20 times now:\n" + s);
					checkoutTraces.remove(s);
				}
			}
			// if no cached image was found, create a new one
			if(ret == null)
				ret = ImageUtilities.createBufferedImage(w,h,type,true);
	
			ImageUtilities.prepImageForTiger(ret,false);
			if(ret instanceof MutableBufferedImage)
			{
				MutableBufferedImage m = (MutableBufferedImage) ret;
				// Clearing the check-in history on every checkout means that, when activity
				// logging is on, a later duplicate check-in reports only the check-ins made since
				// this checkout.
				m.setProperty("t4l.checkInTraces",null);
			}
			return ret;
		} catch(OutOfMemoryError e)
		{
			System.err.println("requested image size: width = " + w + ", height = " + h);
			ErrorManager.printOnce(new RuntimeException("Stack Trace"));
			throw e;
		}
	}

	/**
	 * Gets an image of a specific size and type.  This image must be given
	 * back by passing it to {@link #checkinImage}, since programs should
	 * try to recycle unused images.
	 * @param w The desired width
	 * @param h The desired height
	 * @param type The desired type defined in {@link BufferedImage}
	 * @param clear if <code>true</code>, makes the image a cleared and transparent
	 * @return A stock image of the desired width and height.  If <code>clear</code> was
	 * <code>true</code>, the image is reset to 0 full transparency.  Otherwise, the image data is undefined.
	 */
	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		try
		{
			// While this debug mask is active, images bypass the cache entirely. checkinImage then
			// discards them instead of storing them.
			if(Debugger.Mask.DISABLE_IMAGE_FACTORY.isActive())
				return ImageUtilities.createBufferedImage(w,h,type,true);

			ImageKey key = new ImageKey(w,h,type);

			synchronized(this) {
				BufferedImage ret = null;

				// check the list for keys
				Vector<BufferedImage> vector = imageTable.get(key);
				int creationPoint = -1;
				if((vector == null) || (vector.size() == 0)) {
					// force creation of a new one
					if(ImageUtilities.compatibleImageTable == null) {
						creationPoint = 0;
						ret = ImageUtilities.createBufferedImage(w,h,type,true);
					} else {
						// look up the appropriate transparency value
						Integer i = ImageUtilities.compatibleImageTable.get(new Integer(type));
						// A plain image is forced whenever no compatible transparency is known for
						// this type, on Linux, and on Windows 2000. Only otherwise is a
						// graphics-configuration-compatible image tried.
						if((i == null) || OSTricks.usingLinux || OSTricks.getOS().equals(OSTricks.OperatingSystem.WIN_2000)) {
							ret = ImageUtilities.createBufferedImage(w,h,type,true);
							creationPoint = 1;
						}
						if((ret == null) && !OSTricks.usingLinux) {
							creationPoint = 2;
							// This point is reached only when i is non-null. On the Windows 2000
							// path ret is already set, so this line is skipped.
							ret = ImageUtilities.gc.createCompatibleImage(w,h,i);
						}
					}
					// if it still failed, fall back to a plain image
					if(ret == null) {
						creationPoint = 3;
						ret = ImageUtilities.createBufferedImage(w,h,type,true);
					}
				} else
				{
					// Cached images are handed out oldest first. Their contents are whatever the
					// last user left, unless clear is set.
					ret = vector.remove(0);
				}
				ImageUtilities.prepImageForTiger(ret,false);
				if(clear)
				{
					Graphics2D g = ret.createGraphics();
					// The Clear composite writes transparent zeros regardless of the current
					// colour, so every pixel, including alpha, becomes 0.
					g.setComposite(AlphaComposite.Clear);
					g.fill(new Rectangle(0,0,ret.getWidth(),ret.getHeight()));
					g.dispose();
				}
				ImageUtilities.prepImageForTiger(ret,false);
				
				// Logging is done only when a new image had to be created, that is when
				// creationPoint is not -1. Cache hits are not logged.
				if(creationPoint != -1)
					if(Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive())
					{
						if(checkoutTraces == null)
							checkoutTraces = new Hashtable<String,Integer>();
						System.out.println("	...checkoutImage called at point " + creationPoint + " for " + w+ "x" + h + " type=" + type);

						String s = ErrorManager.getStackTrace();
						Integer traceCount = checkoutTraces.get(s);
						if((traceCount == null) || (traceCount < 20))
						{
							int count = 0;
							if(traceCount != null) count = traceCount;
							checkoutTraces.put(s,new Integer(count + 1));
						} else
						{
							System.err.println("This stack trace has occurred 20 times now:\n" + s);
							checkoutTraces.remove(s);
						}
					}
				if(ret instanceof MutableBufferedImage)
				{
					MutableBufferedImage m = (MutableBufferedImage) ret;
					m.setProperty("t4l.checkInTraces",null);
				}
				return ret;
			}
		} catch(OutOfMemoryError e)
		{
			System.err.println("requested image size: width = " + w + ", height = " + h);
			ErrorManager.printOnce(new RuntimeException("Stack Trace"));
			throw e;
		}
	}

	/**
	 * Makes up for a Tiger bug, by forcing the intended color/transparency into
	 * the <code>BufferedImage</code>.<br>
	 * <br>
	 * In Mac OS X 10.4, <code>if(image is used with Alpha Composite.Src ||
	 *  graphics.clip has been used)</code> we must overpaint before calling <code>Graphics.drawImage</code>
	 * @param image The image to use and fix
	 */
	public static void fixTigerImage(BufferedImage image)
	{
		// This applies only on Mac OS X 10.4 or later. Repainting a single transparent pixel with
		// the clip removed is the overpaint described above.
		if(OSTricks.usingMac && OSTricks.getOS().matchesOrExceeds(OSTricks.OperatingSystem.MAC_10_4))
		{
			// redraw the first pixel of every image we pass in
			Graphics2D g = image.createGraphics();
			g.setClip(null);
			g.setColor(blankColor);
			g.fillRect(0,0,1,1); // 1x1 = 1 pixel
			g.dispose();
		}
	}

	static Color blankColor = new Color(0,0,0,0);

	/**
	 *  Allows this image factory to recycle this image
	 * @param image The image to recycle for later use.
	 */
	public void checkinImage(BufferedImage image) {
		if(image == null) return;
		// With this mask on, checkoutImage creates fresh images, so nothing is cached and nothing
		// is recorded.
		if(Debugger.Mask.DISABLE_IMAGE_FACTORY.isActive()) return;
		
		// Records where this image was checked in, so a repeated check-in can be reported.
		if(Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive() && (image instanceof MutableBufferedImage))
		{
			String s = ErrorManager.getStackTrace();
			MutableBufferedImage m = (MutableBufferedImage) image;
			@SuppressWarnings("unchecked")
			Vector<String> traces = (Vector<String>) m.getProperty("t4l.checkInTraces");
			if(traces == null)
			{
				traces = new Vector<String>();
				m.setProperty("t4l.checkInTraces",traces);
			}
			traces.add(s);
		}


		fixTigerImage(image);
		// The image is flushed before it is cached, so any cached copy of it kept for the display
		// is released while the image sits idle.
		image.flush();

		if(Debugger.Mask.DISABLE_IMAGE_FACTORY.isActive()) return;

		// create a key for the image
		ImageKey key = new ImageKey(image);
		synchronized(this){
			Vector<BufferedImage> vector = imageTable.get(key);
			if(vector == null) {
				vector = new Vector<BufferedImage>();
				imageTable.put(key,vector);
			}
			// A second check-in of the same instance without an intervening checkout is reported,
			// not stored. This keeps one image from being handed to two callers.
			if(vector.contains(image))
			{
				// If this image has been checked in before, that's bad.
				if(image instanceof MutableBufferedImage)
				{
					MutableBufferedImage m = (MutableBufferedImage) image;
					@SuppressWarnings("unchecked")
					Vector<String> existingTraces = (Vector<String>) m.getProperty("t4l.checkInTraces");
					if(existingTraces == null)
					{
						// there was an unidentified check in of this type.
						Thread.dumpStack();
					}else
						System.err.println(existingTraces);
				}else
					Thread.dumpStack();
			}else if(vector.size() < 20)
					vector.add(image);
			// There is no point checking images in if there are already
			// twenty of them in the backbuffer
		}
	}
}
