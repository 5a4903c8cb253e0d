package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * a glow that glows around a graphic.
 */
public class Glow {

	public int blurX = 5;
	public int blurY = 5;
	public Color color = Color.red;

	
	public Glow() {
	}
	
	public Glow(int blurX, int blurY, Color color) {
		this.blurX = blurX;
		this.blurY = blurY;
		this.color = color;
	}

	public void applyBounds(LookRenderingInfo info) {

		// translate its location
		info.translateCorners(blurX, blurY);

		// if the kind of image being applied to is not a rendering then build
		// the size
		if (!(info instanceof LookRendering)) {
			info.setWidth((int) (info.getWidth() + (2 * blurX) + 0.5));
			info.setHeight((int) (info.getHeight() + (2 * blurY) + 0.5));
		}

		// shift the image bounds
		Rectangle2D imageBounds = info.getImageBounds();
		info.setImageBounds(imageBounds.getX() - blurX, imageBounds.getY() - blurY, imageBounds.getWidth() + (2 * blurX), imageBounds.getHeight() + (2 * blurY));
	}

	/**
	 * Exactly undoes applyBounds, so applying one after the other restores the original bounds.
	 */
	public void applyInverseBounds(LookRenderingInfo info) {

		// translate its location
		info.translateCorners(-blurX, -blurY);

		// if the kind of image being applied to is not a rendering then build
		// the size
		if (!(info instanceof LookRendering)) {
			info.setWidth((int) (info.getWidth() - (2 * blurX) + 0.5));
			info.setHeight((int) (info.getHeight() - (2 * blurY) + 0.5));
		}

		// shift the image bounds
		Rectangle2D imageBounds = info.getImageBounds();
		info.setImageBounds(imageBounds.getX() + blurX, imageBounds.getY() + blurY, imageBounds.getWidth() - (2 * blurX), imageBounds.getHeight() - (2 * blurY));
	}

	public void apply(LookRendering rendering, boolean overlayOriginalGraphic) {

		// get the source image
		BufferedImage srcImage = rendering.getImage(true);

		// build the destination image
		int w = srcImage.getWidth() + (blurX * 2);
		int h = srcImage.getHeight() + (blurY * 2);
		BufferedImage dstImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);

		// composite the blured image
		Graphics2D g = dstImage.createGraphics();
		g.drawImage(srcImage, blurX, blurY, null);
		g.dispose();
		// The blur recolors the alpha with the glow color, so the graphic becomes a colored halo.
		dstImage = FastBlur.alphaBlur(dstImage, dstImage, blurX, blurY, color.getRed(), color.getGreen(), color.getBlue());

		if (overlayOriginalGraphic) {
			g = dstImage.createGraphics();
			// The original is drawn at the same offset so it sits centered over its glow.
			g.drawImage(srcImage, blurX, blurY, null);
			g.dispose();
		}

		// apply the result
		rendering.setImage(dstImage, true);
		// Bounds are adjusted after the new image is set, so the size already matches.
		this.applyBounds(rendering);
	}
}
