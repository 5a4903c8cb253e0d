package com.t4l.animation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Iterator;

/**
 * Helper class for FrameSerializers to iterate over frames in animation with
 * same dimensions. This allows the FrameSerializer class to concentrate
 * entirely on encoding rather than also having to worry about rendering to a
 * BufferedImage or anything else similar. It also allows the FrameSerializer to
 * operate regardless of the hierarchy of classes being serialized.
 * 
 *  
 */
public abstract class FrameIterator implements Iterator {
	/**
	 * Dispose/close the frame iterator, free all resources.
	 */
	public void dispose() {
	}

	/**
	 * Returns the image type for the iterator. May be any of the BufferedImage
	 * image types, or BufferedImage.TYPE_CUSTOM if it is necessary to render to
	 * an image that does not reflect the capabilities of these image types.
	 * 
	 * @return Returns the image type.
	 */
	public abstract int getImageType();

	/**
	 * Returns a Dimension representing the size of the BufferedImage for this
	 * iterator.
	 * 
	 * @return size
	 */
	public abstract Dimension getSize();

	/**
	 * Return the actual frame rate in frames (images) per second
	 * @return frameRate
	 */
	public abstract int getFrameRate();

	/**
	 * Render the current frame to the next staged buffer and return a reference
	 * to it. If null is passed into the method, the frame iterator must create
	 * it's own BufferedImage instance.
	 * 
	 * @param bi reference to a BufferedImage so allow painting into your own
	 *          instance.
	 * @return nextFrame
	 */
	public abstract BufferedImage nextFrame(BufferedImage bi);

	/**
	 * Implementation of Iterator interface. This functions identically to {@link
	 * #nextFrame(BufferedImage)}, except {@link #nextFrame(BufferedImage)} allows
	 * the BufferedImage the frame is being rendered into to be chosen.
	 */
	public final Object next() {
		// Always renders into a newly created image.
		return nextFrame(null);
	}

	/**
	 * Returns the duration in seconds for this frame.
	 * 
	 * <i>In the default implemenation the duration is 1/frameRate, but if this
	 * class is implemented in a different method this method should be
	 * overridden.</i>
	 */
	public double getDuration() {
		double d = getFrameRate();

		// A non-positive frame rate has no valid duration.
		if (d <= 0)
			throw new RuntimeException(
					"This class needs to override the getDuration() method because "
							+ "getFrameRate() does not return a positive number.");

		return 1.0 / d;
	}

	/**
	 * Unsupported.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
