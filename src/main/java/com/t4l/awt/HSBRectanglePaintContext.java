package com.t4l.awt;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Fills rasters for an {@link HSBRectanglePaint}: each device pixel is mapped
 * back into user space, where each HSB component is either fixed or runs
 * from 0 to 1 across the bounds; outside the bounds it is held at 0 or 1.
 */
class HSBRectanglePaintContext implements PaintContext {
	final float hue, saturation, brightness;
	final Rectangle2D bounds;
	final boolean useWebSafe, useRYB;
	/** maps device space back into user space */
	final AffineTransform inverse;
	WritableRaster working;

	public HSBRectanglePaintContext(float hue, float saturation, float brightness, Rectangle2D bounds,
			boolean useWebSafe, AffineTransform transform, boolean useRYB)
			throws NoninvertibleTransformException {
		inverse = transform.createInverse();
		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
		// Copied, so later changes to the caller's rectangle do not move the gradient.
		this.bounds = (Rectangle2D) bounds.clone();
		this.useWebSafe = useWebSafe;
		this.useRYB = useRYB;
	}

	public void dispose() {
		working = null;
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	/** @return the value of a component that is fixed or runs in one of the four directions */
	private float component(float spec, double x, double y) {
		double f;
		if (spec == HSBRectanglePaint.LEFT_TO_RIGHT)
			f = (x - bounds.getX()) / bounds.getWidth();
		else if (spec == HSBRectanglePaint.RIGHT_TO_LEFT)
			f = 1 - (x - bounds.getX()) / bounds.getWidth();
		else if (spec == HSBRectanglePaint.TOP_TO_BOTTOM)
			f = (y - bounds.getY()) / bounds.getHeight();
		else if (spec == HSBRectanglePaint.BOTTOM_TO_TOP)
			f = 1 - (y - bounds.getY()) / bounds.getHeight();
		else
			return spec;
		// Clamped, so past the edges of the bounds the component keeps its edge value.
		return (float) Math.max(0, Math.min(1, f));
	}

	/** Snaps a channel to the nearest multiple of 51. */
	static int webSafe(int c) {
		// Results are 0, 51, ..., 255. For example, 25 gives 0, 26 gives 51, and 255 stays 255.
		return ((c + 25) / 51) * 51;
	}

	public Raster getRaster(int x, int y, int w, int h) {
		// The raster is reused while the size stays the same. A raster returned earlier is
		// overwritten by the next call.
		if (working == null || working.getWidth() != w || working.getHeight() != h)
			working = getColorModel().createCompatibleWritableRaster(w, h);
		int[] pixels = new int[w * h];
		double[] p = new double[2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				p[0] = x + i + 0.5;
				p[1] = y + j + 0.5;
				inverse.transform(p, 0, p, 0, 1);
				float hu = component(hue, p[0], p[1]);
				// Only a negative hue spec is remapped to RYB.
				if (useRYB && hue < 0)
					hu = MiscAWT.RGBtoRYB(hu);
				int rgb = Color.HSBtoRGB(hu, component(saturation, p[0], p[1]),
						component(brightness, p[0], p[1]));
				if (useWebSafe)
					rgb = (webSafe((rgb >> 16) & 0xff) << 16) | (webSafe((rgb >> 8) & 0xff) << 8)
							| webSafe(rgb & 0xff);
				// Every pixel is opaque, including outside the bounds.
				pixels[j * w + i] = 0xff000000 | rgb;
			}
		}
		working.setDataElements(0, 0, w, h, pixels);
		return working;
	}
}
