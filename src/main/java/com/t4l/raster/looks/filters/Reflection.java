package com.t4l.raster.looks.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Reflection {

	double amount = .5;
	double opacity = .8;

	public Reflection() {
	}
	
	public Reflection(double amount, double opacity) {
		this.amount = amount;
		this.opacity = opacity;
	}

	public void applyInverseBounds(LookRenderingInfo info) {

		// get the current height of the image
		int h = info.getHeight();

		// now remove the height of the reflection
		int newHeight = (int) Math.ceil(h / (1 + amount));
		while (newHeight > 0 && newHeight + (int) (newHeight * amount) > h)
			newHeight--;

		// set the height
		Rectangle2D imageBounds = info.getImageBounds();
		imageBounds.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), newHeight);
		info.setImageBounds(imageBounds);
		info.setHeight(newHeight);
	}

	public void applyBounds(LookRenderingInfo info) {

		// get the height of the image in its plain form
		int h = info.getHeight();

		// now add in the height of the reflection
		int newHeight = h + (int) (h * amount);

		// set the height
		Rectangle2D imageBounds = info.getImageBounds();
		imageBounds.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), newHeight);
		info.setImageBounds(imageBounds);
		info.setHeight(newHeight);

	}

	public void apply(LookRendering rendering, boolean overlayOriginalGraphic) {

		// get the source image
		BufferedImage srcImage = rendering.getImage(true);
		int w = srcImage.getWidth();
		int h = srcImage.getHeight();

		// build the destination image
		int newHeight = h + (int) (h * amount);
		BufferedImage dstImage = ImageUtilities.checkoutImage(w, newHeight, BufferedImage.TYPE_INT_ARGB, true);

		// prepare the gradient mask
		GradientPaint paint = new GradientPaint(0f, newHeight - 1f, new Color(0f, 0f, 0f, 0f), 0f, (float) (h * amount), new Color(0f, 0f, 0f, (float) opacity));

		// flip in the the reflection into the destination image
		Graphics2D g = dstImage.createGraphics();

		// first draw the original graphic if requested
		if (overlayOriginalGraphic)
			g.drawImage(srcImage, 0, 0, null);

		// Flipping y and drawing at -2h places the mirrored image directly below the original, in
		// rows h to 2h.
		g.setTransform(AffineTransform.getScaleInstance(1, -1));
		g.drawImage(srcImage, 0, -h * 2, null);
		g.setTransform(new AffineTransform());
		// DstIn multiplies the drawn reflection's alpha by the gradient; when
		// overlayOriginalGraphic is set the original in the top rows is also faded by this mask.
		g.setComposite(AlphaComposite.DstIn);
		g.setPaint(paint);
		g.fillRect(0, h, w, newHeight);
		g.dispose();

		// update the bounds and apply the image
		Rectangle2D imageBounds = rendering.getImageBounds();
		imageBounds.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), newHeight);
		rendering.setImageBounds(imageBounds);
		rendering.setImage(dstImage, true);
	}
}
