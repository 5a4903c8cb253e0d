package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Random;

/**
 * Fills rasters for a {@link PerlinPaint} with gray Perlin noise: the sum of
 * several octaves of gradient noise, each twice as fine and half as strong as
 * the one before, on a lattice one unit wide in the paint's space.
 * <p>
 * With thresholds, the gray value also sets the alpha: transparent up to the
 * low threshold, opaque from the high threshold, and rising in between.
 */
class PerlinPaintContext implements PaintContext {
	/**
	 * Maps each device pixel back into paint space, where the noise lattice is one unit wide.
	 */
	final AffineTransform inverse;
	final int octaves;
	final int lowThreshold, highThreshold;
	/** the permutation of 0..255, twice over */
	final int[] perm = new int[512];
	WritableRaster working;

	public PerlinPaintContext(AffineTransform transform, int octaves, int lowThreshold,
			int highThreshold, long randomSeed) throws NoninvertibleTransformException {
		inverse = transform.createInverse();
		// At least one octave, so the total amplitude in getValue is never zero.
		this.octaves = Math.max(1, octaves);
		this.lowThreshold = lowThreshold;
		this.highThreshold = highThreshold;
		Random random = new Random(randomSeed);
		for (int i = 0; i < 256; i++) {
			perm[i] = i;
		}
		// Shuffles 0..255 in place, swapping each slot with one at or below it. The same seed
		// always gives the same pattern.
		for (int i = 255; i > 0; i--) {
			int k = random.nextInt(i + 1);
			int t = perm[i];
			perm[i] = perm[k];
			perm[k] = t;
		}
		// The second copy lets perm[xi + 1], perm[a + 1] and perm[b + 1] be read without wrapping.
		// For example, xi 255 reads slot 256, and a can reach 255 + 255 = 510, so a + 1 reads slot
		// 511.
		System.arraycopy(perm, 0, perm, 256, 256);
	}

	public void dispose() {
		working = null;
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	private static double fade(double t) {
		// 6t^5 - 15t^4 + 10t^3 goes from 0 at t = 0 to 1 at t = 1, with flat first and second
		// derivatives at both ends, so neighbouring cells join without creases.
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double grad(int hash, double x, double y) {
		switch (hash & 7) {
		case 0:
			return x + y;
		case 1:
			return x - y;
		case 2:
			return -x + y;
		case 3:
			return -x - y;
		case 4:
			return x;
		case 5:
			return -x;
		case 6:
			return y;
		default:
			return -y;
		}
	}

	/** @return gradient noise at (x, y), about -1 to 1 */
	double noise(double x, double y) {
		double fx = Math.floor(x), fy = Math.floor(y);
		// The floor is taken before masking, so negative coordinates wrap too (-3 gives 253). The
		// pattern repeats every 256 units.
		int xi = ((int) fx) & 255, yi = ((int) fy) & 255;
		x -= fx;
		y -= fy;
		double u = fade(x), v = fade(y);
		int a = perm[xi] + yi, b = perm[xi + 1] + yi;
		double n00 = grad(perm[a], x, y);
		double n10 = grad(perm[b], x - 1, y);
		double n01 = grad(perm[a + 1], x, y - 1);
		double n11 = grad(perm[b + 1], x - 1, y - 1);
		double nx0 = n00 + u * (n10 - n00);
		double nx1 = n01 + u * (n11 - n01);
		return nx0 + v * (nx1 - nx0);
	}

	/**
	 * The summed noise stays mostly within +-0.4, so it is stretched five times past the gray range
	 * and clipped: thresholds near either end (the crayon's 220 to 230, the dry brush's 0 to 145)
	 * then each keep about a sixth of the pixels, the share their brushes accept.
	 *
	 * @return the gray value, 0 to 255, of the summed octaves at (x, y)
	 */
	int getValue(double x, double y) {
		double sum = 0, amplitude = 1, total = 0, frequency = 1;
		for (int i = 0; i < octaves; i++) {
			sum += amplitude * noise(x * frequency, y * frequency);
			total += amplitude;
			amplitude /= 2;
			frequency *= 2;
		}
		// The average, sum / total, is scaled five times. For example, an average of -0.1 gives
		// 128 - 64 = 64, and an average of 0.2 gives 256, which is clipped to 255.
		int value = (int) (128 + 5 * 128 * sum / total);
		return Math.max(0, Math.min(255, value));
	}

	public Raster getRaster(int x, int y, int w, int h) {
		// The raster is reused across calls of the same size, so each returned raster is
		// overwritten by the next call.
		if (working == null || working.getWidth() != w || working.getHeight() != h)
			working = getColorModel().createCompatibleWritableRaster(w, h);
		// A threshold of -1 on either end leaves every pixel opaque.
		boolean threshold = lowThreshold != -1 && highThreshold != -1;
		int[] pixels = new int[w * h];
		double[] p = new double[2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Samples at pixel centres.
				p[0] = x + i + 0.5;
				p[1] = y + j + 0.5;
				inverse.transform(p, 0, p, 0, 1);
				int v = getValue(p[0], p[1]);
				int alpha = 255;
				if (threshold) {
					if (v <= lowThreshold)
						alpha = 0;
					else if (v >= highThreshold)
						alpha = 255;
					else
						alpha = (v - lowThreshold) * 255 / (highThreshold - lowThreshold);
				}
				// Default ARGB packing; v is clipped to 0..255, so no channel spills into the
				// next.
				pixels[j * w + i] = (alpha << 24) | (v << 16) | (v << 8) | v;
			}
		}
		working.setDataElements(0, 0, w, h, pixels);
		return working;
	}
}
