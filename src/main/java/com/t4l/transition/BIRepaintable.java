/*
 * Wraps a BufferedImage as a Paintable, caching its size when the image is set and drawing it at
 * the origin; the ignored topleft flag changes nothing.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

class BIRepaintable implements Paintable {

	BufferedImage bi;
	int h = -1;
	int w = -1;

	public BIRepaintable setBufferedImage(BufferedImage bi) {
		this.bi = bi;
		w = bi.getWidth();
		h = bi.getHeight();
		return this;
	}

	public int getHeight() {
		return h;
	}

	public int getWidth() {
		return w;
	}
	public void paint(Graphics g, boolean topleft) {
		g.drawImage(bi, 0 , 0, null);
	}

}
