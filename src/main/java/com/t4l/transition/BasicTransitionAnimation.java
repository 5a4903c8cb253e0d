package com.t4l.transition;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * an implementation of TransitionAnimation that works with the builtin
 * transitions
 * 
 * @see #BasicTransitionAnimation(BufferedImage, BufferedImage, String, String, float, float)
 */

public class BasicTransitionAnimation extends TransitionAnimation {

	BufferedImage img1;

	BufferedImage img2;

	boolean transitionOpaque;

	boolean areFramesOpaque;

	public File[] getAudioFiles() {
		return new File[] {};
	}

	/**
	 * a public constructor
	 * 
	 * @param bi1
	 *            the first image to serve up as a preview
	 * @param bi2
	 *            the second image to serve up as a preview
	 * @param transitionName
	 *            the name of the transition
	 * @param optionName
	 *            the name of the transition option
	 * @param d1
	 *            the duration
	 * @param d2
	 *            the end delay
	 * @see com.t4l.transition.TransitionManager.Legacy
	 */
	public BasicTransitionAnimation(BufferedImage bi1, BufferedImage bi2,
			String transitionName, String optionName, float d1, float d2) {
		this(bi1, bi2, TransitionManager.Legacy.getTransitionByName(transitionName), TransitionManager.Legacy.getTransitionOptionByNames(transitionName, optionName), d1, d2);
	}

	public BasicTransitionAnimation(BufferedImage bi1, BufferedImage bi2, Transition name, TransitionOption option, float d1, float d2) {
		super(new Dimension(bi1.getWidth(), bi1.getHeight()), name, option, d1, d2);
		img1 = bi1;
		img2 = bi2;
		transitionOpaque = TransitionManager.isOpaque(name, option);
		areFramesOpaque = isOpaque(bi1) && isOpaque(bi2);
	}

	public boolean isFrameAlphaEnabled(int frame) {
		// Alpha can be turned off only when both the transition and both source frames are opaque.
		boolean shouldBeOpaque = transitionOpaque && areFramesOpaque;
		return !shouldBeOpaque;
	}

	/**
	 * does this image have any alpha
	 */
	public static boolean isOpaque(BufferedImage bi) {

		// raster based
		final int h = bi.getHeight();
		final int w = bi.getWidth();
		// getRGB converts each pixel to a packed ARGB int with alpha in the top byte, whatever
		// the image type.
		int[] t = new int[w];

		for (int y = 0; y < h; ++y) {
			bi.getRGB(0, y, w, 1, t, 0, w);
			for (int x = 0; x < t.length; ++x) {
				int k = (t[x] >> 24) & 0xff;
				// An alpha of 252 or more still counts as opaque, which tolerates slight rounding
				// in near-opaque pixels.
				if (k < 252)
					return false;
			}
		}
		return true;

	}

	/**
	 * used to get image number 1
	 * 
	 * @see TransitionAnimation#getImage1(float)
	 */
	public BufferedImage getImage1(float time) {
		return img1;
	}

	/**
	 * used to get image number 2
	 * 
	 * @see TransitionAnimation#getImage2(float)
	 */
	public BufferedImage getImage2(float time) {
		return img2;
	}
}
