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
 * Fills rasters for an {@link HSBCirclePaint}: a disc as wide as the smaller
 * side of the bounds, centered in them. Each HSB component is either fixed,
 * runs with the radius (INWARD, OUTWARD) or with the angle (CIRCLE). Outside
 * the disc the pixels are transparent.
 */
class HSBCirclePaintContext implements PaintContext {
	final float hue, saturation, brightness;
	final double centerX, centerY, maxRadius;
	final boolean useWebSafe, useRYB;
	final double initialAngle;
	/** maps device space back into user space */
	final AffineTransform inverse;
	WritableRaster working;

	public HSBCirclePaintContext(float hue, float saturation, float brightness, Rectangle2D bounds,
			boolean useWebSafe, AffineTransform transform, double initialAngle, boolean useRYB)
			throws NoninvertibleTransformException {
		inverse = transform.createInverse();
		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
		centerX = bounds.getCenterX();
		centerY = bounds.getCenterY();
		// The disc's radius is half the smaller side, so a 100x60 bounds gives a disc 60 across.
		maxRadius = Math.min(bounds.getWidth(), bounds.getHeight()) / 2;
		this.useWebSafe = useWebSafe;
		this.initialAngle = initialAngle;
		this.useRYB = useRYB;
	}

	public void dispose() {
		working = null;
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	private static float component(float spec, float theta, float radius) {
		// Any spec other than the three constants is used as a fixed component value.
		if (spec == HSBCirclePaint.CIRCLE)
			return theta;
		if (spec == HSBCirclePaint.INWARD)
			return 1 - radius;
		if (spec == HSBCirclePaint.OUTWARD)
			return radius;
		return spec;
	}

	public Raster getRaster(int x, int y, int w, int h) {
		// The raster is reused while the size stays the same. A raster returned earlier is
		// overwritten by the next call.
		if (working == null || working.getWidth() != w || working.getHeight() != h)
			working = getColorModel().createCompatibleWritableRaster(w, h);
		int[] pixels = new int[w * h];
		double[] p = new double[2];
		// the rim fades out over one device pixel
		double pixelSize = Math.sqrt(Math.abs(inverse.getDeterminant()));
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				p[0] = x + i + 0.5;
				p[1] = y + j + 0.5;
				inverse.transform(p, 0, p, 0, 1);
				double dx = p[0] - centerX;
				double dy = p[1] - centerY;
				double distance = Math.sqrt(dx * dx + dy * dy);
				// Coverage is 0.5 on the rim, 1 from half a pixel inside, and 0 from half a pixel
				// outside.
				double coverage = (maxRadius - distance) / pixelSize + 0.5;
				if (coverage <= 0) {
					pixels[j * w + i] = 0;
					continue;
				}
				int alpha = (int) (255 * Math.min(1, coverage));
				// 0 at the center and 1 at the rim. It is clamped in the fade band just outside.
				float radius = (float) Math.min(1, distance / maxRadius);
				// a fraction of a turn, counted from the initial angle
				double a = (Math.atan2(dy, dx) + initialAngle) / (2 * Math.PI);
				// The fractional part brings the negative results of atan2 into 0..1.
				float theta = (float) (a - Math.floor(a));
				float hu = component(hue, theta, radius);
				// Only a negative hue spec is remapped to RYB. A hue spec of 0 or more is used as
				// it is.
				if (useRYB && hue < 0)
					hu = MiscAWT.RGBtoRYB(hu);
				int rgb = Color.HSBtoRGB(hu, component(saturation, theta, radius),
						component(brightness, theta, radius));
				// Web-safe snapping acts on RGB after the HSB conversion, channel by channel.
				if (useWebSafe)
					rgb = (HSBRectanglePaintContext.webSafe((rgb >> 16) & 0xff) << 16)
							| (HSBRectanglePaintContext.webSafe((rgb >> 8) & 0xff) << 8)
							| HSBRectanglePaintContext.webSafe(rgb & 0xff);
				// The coverage alpha replaces the opaque alpha that HSBtoRGB returns.
				pixels[j * w + i] = (alpha << 24) | (rgb & 0xffffff);
			}
		}
		working.setDataElements(0, 0, w, h, pixels);
		return working;
	}
}
