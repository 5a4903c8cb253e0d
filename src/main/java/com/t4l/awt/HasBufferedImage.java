/*
 * Declares getting an object's buffered image and two methods that take a new one.
 */
package com.t4l.awt;

import java.awt.image.BufferedImage;

public interface HasBufferedImage {
	public BufferedImage getBufferedImage();

	public void setBufferedImage(BufferedImage bi);

	public void changeBufferedImage(BufferedImage bi);
}
