package com.t4l;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

/**
 * Image loading that needs nothing but the JDK, for use before the image toolkits are set up
 * (splash screens, application icons).
 */
public class Utilities {

	/**
	 * @return the decoded image, or null when it can't be read.
	 */
	public static BufferedImage loadImage(URL url) {
		if (url == null) return null;
		try {
			// ImageIO.read also returns null when no installed reader knows the format.
			return ImageIO.read(url);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the image itself when it is a BufferedImage, else an ARGB copy of it once it has
	 *         loaded; null for null.
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null || image instanceof BufferedImage) return (BufferedImage) image;
		// MediaTracker needs a component; a JLabel that is never shown serves.
		MediaTracker tracker = new MediaTracker(new JLabel());
		tracker.addImage(image, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
			// The interrupt flag is restored; the image may then be unfinished, and its size -1.
			Thread.currentThread().interrupt();
		}
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// A size is -1 while unknown, and stays so when loading failed; such an image gives null.
		if (w <= 0 || h <= 0) return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
