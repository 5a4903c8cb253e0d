package com.t4l.awt;

import java.awt.Color;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A linear gradient from a start point to an end point. The colors along the
 * line are worked out once into a strip of 256 steps, which each pixel then
 * looks up. Fractions may repeat, which gives a sharp edge.
 */
public class GradientTexturePaint implements Paint {
	static final int STEPS = 256;

	final Color[] colors;
	final Point2D start, end;
	final CycleMethod cycleMethod;
	/** the colors along the gradient line, as ARGB */
	final int[] strip = new int[STEPS];

	/**
	 * @param fractions where each color lies, from 0 at the start to 1 at the end
	 * @param cycleMethod what lies beyond the ends: the ordinal of a
	 *        <code>MultipleGradientPaint.CycleMethod</code>, so 0 repeats the
	 *        end colors
	 */
	public GradientTexturePaint(Color[] colors, float[] fractions, Point2D start, Point2D end,
			int cycleMethod) {
		this.colors = colors.clone();
		this.start = (Point2D) start.clone();
		this.end = (Point2D) end.clone();
		// An ordinal into CycleMethod.values(): 0 is NO_CYCLE, 1 REFLECT, 2 REPEAT. Other values
		// throw ArrayIndexOutOfBoundsException.
		this.cycleMethod = CycleMethod.values()[cycleMethod];
		for (int i = 0; i < STEPS; i++) {
			// Entry i holds the color at i / 255, so entry 0 is the start and entry 255 the end.
			// The gradient therefore has at most 256 distinct steps.
			strip[i] = DiamondGradientPaintExt.colorAt(colors, fractions, i / (double) (STEPS - 1));
		}
	}

	public int getTransparency() {
		for (Color c : colors) {
			if (c.getAlpha() != 255)
				return Transparency.TRANSLUCENT;
		}
		return Transparency.OPAQUE;
	}

	/** @return the position t (0 to 1 inside the ends) after the cycle method is applied */
	double cycle(double t) {
		if (cycleMethod == CycleMethod.REPEAT)
			return t - Math.floor(t);
		if (cycleMethod == CycleMethod.REFLECT) {
			// Folds with period 2. For example, 1.25 becomes 0.75 and -0.25 becomes 0.25.
			double f = t - 2 * Math.floor(t / 2);
			return (f > 1) ? 2 - f : f;
		}
		// NO_CYCLE clamps, repeating the end colors.
		return Math.max(0, Math.min(1, t));
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		final AffineTransform inverse;
		try {
			inverse = xform.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException("transform should be invertible: " + xform);
		}
		final double dx = end.getX() - start.getX();
		final double dy = end.getY() - start.getY();
		final double lengthSq = dx * dx + dy * dy;
		return new PaintContext() {
			public void dispose() {
			}

			public ColorModel getColorModel() {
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
						// t projects the point onto the start-to-end line: 0 at start, 1 at end.
						// If start equals end, every pixel gets t = 1.
						double t = (lengthSq == 0) ? 1
								: ((p[0] - start.getX()) * dx + (p[1] - start.getY()) * dy) / lengthSq;
						// cycle keeps t within 0..1, so the rounded index stays within 0..255.
						pixels[j * w + i] = strip[(int) Math.round(cycle(t) * (STEPS - 1))];
					}
				}
				raster.setDataElements(0, 0, w, h, pixels);
				return raster;
			}
		};
	}
}
