/*
 * Maps ARGB colors onto entries of an IndexColorModel palette, either to the nearest entry by
 * squared RGB distance or, when dithering, to a random nearby entry weighted by inverse distance.
 * The constructor copies each palette entry's channels into a DitherChance and flags the
 * transparent index so that both matchers skip it. The bulk diffuse methods loop over pixels and
 * call diffuse(int) or ditherIndex per pixel. Scratch values such as pRed and error are instance
 * fields that each pixel overwrites.
 */
package com.t4l.awt;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Random;

public class DiffusionFilter {

	/**
	 * Cached palette entry. Its odds are rewritten by every ditherIndex call.
	 */
	class DitherChance {
		int rgb;

		int red;

		int green;

		int blue;

		boolean transparent;

		double odds;
	}

	public DiffusionFilter(IndexColorModel model, double standard, boolean dither) {
		this.standard = standard;
		this.dither = dither;
		this.model = model;
		int transparentPixel = model.getTransparentPixel();
		list = new DitherChance[model.getMapSize()];
		for (int i = 0; i < model.getMapSize(); i++) {
			list[i] = new DitherChance();
			list[i].red = model.getRed(i);
			list[i].green = model.getGreen(i);
			list[i].blue = model.getBlue(i);
			list[i].rgb = model.getRGB(i);
			list[i].transparent = (i == transparentPixel);

		}
	}

	public void diffuse(int[] argb, int[] dest) {
		if (!dither) {
			for (int i = 0; i < argb.length; i++) {
				dest[i] = bestMatch(argb[i]);
			}
		} else {
			// Holds the lock on random for the whole array, so dithering passes that share this
			// filter run one at a time.
			synchronized (random) {
				for (int i = 0; i < argb.length; i++) {
					dest[i] = dither(argb[i]);
				}
			}
		}
	}

	/**
	 * Writes palette indices rather than RGB values, and allocates dest when it is null.
	 */
	public byte[] diffuse(int[] argb, byte[] dest) {
		if (dest == null) {
			dest = new byte[argb.length];
		}
		if (!dither) {
			for (int i = 0; i < argb.length; i++) {
				dest[i] = (byte) diffuse(argb[i]);
			}
			return dest;
		}
		synchronized (random) {
			for (int i = 0; i < argb.length; i++) {
				dest[i] = (byte) ditherIndex(argb[i]);
			}
		}

		return dest;

	}

	Random random = new Random();

	// raw, unfinished, non-optimized
	public void diffuse(BufferedImage bi, BufferedImage dest) {
		if (!dither) {
			for (int y = 0; y < bi.getHeight(); y++) {
				for (int x = 0; x < bi.getWidth(); x++) {
					dest.setRGB(x, y, bestMatch(bi.getRGB(x, y)));
				}
			}
		} else {
			synchronized (random) {
				for (int y = 0; y < bi.getHeight(); y++) {
					for (int x = 0; x < bi.getWidth(); x++) {
						dest.setRGB(x, y, dither(bi.getRGB(x, y)));
					}
				}
			}
		}
	}

	private int bestMatch(int c) {
		return list[diffuse(c)].rgb;
	}

	private long minError = -1;

	private int bestMatchIndex = 0;

	int pRed, pBlue, pGreen;

	double totalOdds;

	int error;

	double randomRoll;

	double biggestOdd;

	boolean done;

	/** Returns the index of the closest non-transparent color in the palette. */
	public int diffuse(int c) {
		// Masking and then dividing isolates each 8-bit channel and ignores alpha, e.g. 0xFF336699
		// gives red 51, green 102, blue 153.
		pRed = (c & 16711680) / 65536;
		pGreen = (c & 65280) / 256;
		pBlue = (c & 255);
		bestMatchIndex = 0;
		minError = -1;
		for (int i = 0; i < list.length; i++) {
			if (!list[i].transparent) {
				error = ((list[i].red - pRed) * (list[i].red - pRed)) + ((list[i].green - pGreen) * (list[i].green - pGreen))
						+ ((list[i].blue - pBlue) * (list[i].blue - pBlue));
				// An exact palette hit ends the search at once.
				if (error == 0)
					return i;

				// A minError of -1 means no candidate has been seen yet. If every entry is
				// transparent, index 0 is returned.
				if (minError < 0 || error < minError) {
					bestMatchIndex = i;
					minError = error;
				}
			}
		}
		return bestMatchIndex;
	}

	private int dither(int c) {
		return list[ditherIndex(c)].rgb;
	}

	private int ditherIndex(int c) {
		done = false;
		pRed = (c & 16711680) / 65536;
		pGreen = (c & 65280) / 256;
		pBlue = (c & 255) / 1;
		biggestOdd = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].transparent) {
				list[i].odds = 0;
				continue;
			}
			error = ((list[i].red - pRed) * (list[i].red - pRed)) + ((list[i].green - pGreen) * (list[i].green - pGreen)) + ((list[i].blue - pBlue) * (list[i].blue - pBlue));
			if (error == 0)
				return i;
			// The weight is the inverse squared distance, e.g. error 4 gives 0.25 and error 100
			// gives 0.01.
			list[i].odds = (1.0 / error);
			if (list[i].odds > biggestOdd)
				biggestOdd = list[i].odds;
		}
		if (!done) {
			totalOdds = 0;
			for (int i = 0; i < list.length; i++) {
				// Entries far weaker than the best are dropped. With standard 2 and a biggestOdd
				// of 0.25, odds under 0.125 (error above 8) become 0.
				if ((list[i].odds) < (biggestOdd / standard))
					list[i].odds = 0;
				totalOdds += list[i].odds;
			}
			// A roll in [0, totalOdds) is matched against running sums, e.g. odds 0.25 and 0.125
			// with a roll of 0.3 select the second entry.
			randomRoll = random.nextDouble() * totalOdds;
			double min = 0;
			for (int i = 0; i < list.length; i++) {
				if (list[i].odds != 0) {
					if (randomRoll <= list[i].odds + min) {
						return i;
					} else {
						min += list[i].odds;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Cutoff ratio for ditherIndex. Larger values keep more distant candidates.
	 */
	double standard;

	boolean dither;

	IndexColorModel model;

	DitherChance[] list;

}
