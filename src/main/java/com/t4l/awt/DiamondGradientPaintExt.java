package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A gradient that spreads from the center of a rectangle as a diamond: the
 * first color is at the center and the last at the middles of the sides,
 * and beyond. The intervals give the relative share of the way that each
 * pair of neighbouring colors takes.
 */
public class DiamondGradientPaintExt implements Paint {
	final Rectangle2D bounds;
	final Color[] colors;
	/** where each color lies, from 0 at the center to 1 at the rim */
	final float[] fractions;

	/**
	 * @param intervals one less than the colors: the relative length of each
	 *        step from one color to the next
	 */
	public DiamondGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals) {
		// Copies, so later changes to the caller's bounds or array do not change this paint.
		this.bounds = (Rectangle2D) bounds.clone();
		this.colors = colors.clone();
		fractions = toFractions(intervals, colors.length);
	}

	/** Turns relative interval lengths into positions from 0 to 1, one a color. */
	static float[] toFractions(float[] intervals, int colorCount) {
		// fractions[0] is never written, so the first color stays at 0.
		float[] fractions = new float[colorCount];
		float sum = 0;
		// Only the first colorCount - 1 intervals are read, so intervals must have at least that
		// many.
		for (int i = 0; i < colorCount - 1; i++) {
			sum += intervals[i];
		}
		float pos = 0;
		for (int i = 1; i < colorCount; i++) {
			// Intervals {1, 3} give fractions {0, 0.25, 1}. If the intervals sum to 0, every
			// fraction is 0, and all but the center takes the last color.
			pos += (sum == 0) ? 0 : intervals[i - 1] / sum;
			fractions[i] = pos;
		}
		return fractions;
	}

	/** @return the color, as ARGB, at position t of the colors at the fractions */
	static int colorAt(Color[] colors, float[] fractions, double t) {
		int last = colors.length - 1;
		if (t <= fractions[0])
			return colors[0].getRGB();
		for (int i = 0; i < last; i++) {
			if (t <= fractions[i + 1]) {
				double span = fractions[i + 1] - fractions[i];
				// Two equal fractions give a span of 0. That yields the later color straight away,
				// as a sharp edge.
				double f = (span <= 0) ? 1 : (t - fractions[i]) / span;
				int c1 = colors[i].getRGB();
				int c2 = colors[i + 1].getRGB();
				int argb = 0;
				// Each 8-bit channel, alpha included, is blended on its own and rounded. Channels
				// 0 and 255 at f = 0.5 give 128. Since f lies in 0..1, no channel spills into the
				// next byte.
				for (int shift = 0; shift < 32; shift += 8) {
					int a = (c1 >>> shift) & 0xff;
					int b = (c2 >>> shift) & 0xff;
					argb |= ((int) (a + f * (b - a) + 0.5)) << shift;
				}
				return argb;
			}
		}
		// Past the last fraction, for example outside the diamond, the last color holds.
		return colors[last].getRGB();
	}

	/** @return a copy of the colors */
	public Color[] getColors() {
		return colors.clone();
	}

	public int getTransparency() {
		for (Color c : colors) {
			if (c.getAlpha() != 255)
				return Transparency.TRANSLUCENT;
		}
		return Transparency.OPAQUE;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		final AffineTransform inverse;
		try {
			inverse = xform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// A transform that cannot be inverted, such as a scale of 0, is rejected here.
			throw new IllegalArgumentException("transform should be invertible: " + xform);
		}
		final double cx = bounds.getCenterX(), cy = bounds.getCenterY();
		final double rx = bounds.getWidth() / 2, ry = bounds.getHeight() / 2;
		return new PaintContext() {
			public void dispose() {
			}

			public ColorModel getColorModel() {
				// Always plain ARGB, whatever model was asked for, to match the int pixels below.
				return ColorModel.getRGBdefault();
			}

			public Raster getRaster(int x, int y, int w, int h) {
				WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
				int[] pixels = new int[w * h];
				double[] p = new double[2];
				for (int j = 0; j < h; j++) {
					for (int i = 0; i < w; i++) {
						p[0] = x + i + 0.5;
						p[1] = y + j + 0.5;
						inverse.transform(p, 0, p, 0, 1);
						// t is 1 on the diamond through the midpoints of the sides and 2 at the
						// corners of the bounds.
						double t = Math.abs(p[0] - cx) / rx + Math.abs(p[1] - cy) / ry;
						pixels[j * w + i] = colorAt(colors, fractions, t);
					}
				}
				raster.setDataElements(0, 0, w, h, pixels);
				return raster;
			}
		};
	}
}
