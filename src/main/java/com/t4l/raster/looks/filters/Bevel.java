package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Beveling simulates a highlight shining down on an object or a shadow being
 * draw on the object.
 */
public class Bevel {

	public double angle = Math.PI / 4;
	public double distance = 10;
	public Color highlightColor = new Color(255, 255, 255);
	public float highlightAlpha = .8f;
	public Color shadowColor = new Color(0, 0, 0);
	public float shadowAlpha = .8f;
	public int blurX = 5;
	public int blurY = 5;
	public double strength = 5;
	public boolean knockout = false;
	
	
	public Bevel() {
	}
	
	public Bevel(double angle,
			 double distance,
			 Color highlightColor,
			 float highlightAlpha,
			 Color shadowColor,
			 float shadowAlpha,
			 int blurX,
			 int blurY,
			 double strength,
			 String type,
			 boolean knockout
			 ) {
		this.angle = angle;
		this.distance = distance;
		this.highlightColor = highlightColor;
		this.highlightAlpha = highlightAlpha;
		this.shadowColor = shadowColor;
		this.shadowAlpha = shadowAlpha;
		this.blurX = blurX;
		this.blurY = blurY;
		this.strength = strength;
		this.knockout = knockout;
	}

	public void applyBounds(LookRenderingInfo info) {
	}

	public void applyInverseBounds(LookRenderingInfo info) {
	}

	public void apply(LookRendering rendering) {

		// determine the xy translation of the shadow and highlight
		double dx = distance * Math.cos(angle);
		double dy = distance * Math.sin(angle);

		// get the source graphic
		BufferedImage srcImage = rendering.getImage(true);
		int w = srcImage.getWidth();
		int h = srcImage.getHeight();

		// the destination graphic
		BufferedImage dstImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);

		// prepare transformations I need
		AffineTransform shiftNeg = new AffineTransform();
		shiftNeg.translate(-dx, -dy);

		AffineTransform shiftPos = new AffineTransform();
		shiftPos.translate(dx, dy);

		new AffineTransform();

		// APPLY HIGHLIGHT and SHADOW IMAGES
		BufferedImage scratch = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = scratch.createGraphics();

		// build a rendered shadow
		g.setColor(shadowColor);
		g.fillRect(0, 0, w, h);
		// DstOut cuts the shifted source shape out of the solid shadow color, leaving shadow only
		// where the offset graphic does not cover.
		g.setComposite(AlphaComposite.DstOut);
		g.setTransform(shiftNeg);
		g.drawImage(srcImage, 0, 0, null);
		g.dispose();

		// if there is blur to apply then apply it
		if (blurX > 0 || blurY > 0) {
			// Blurring the alpha spreads the cut edge into a soft falloff in the shadow color.
			scratch = FastBlur.alphaBlur(scratch, scratch, blurX, blurY, shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue());
		}

		// composite the blured image
		g = dstImage.createGraphics();
		// The checked-out image is cleared first so nothing left in it shows through.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowAlpha));
		g.drawImage(scratch, 0, 0, null);
		g.dispose();

		// build a rendered highlight
		g = scratch.createGraphics();
		g.setColor(highlightColor);
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.DstOut);
		// The highlight is cut with the opposite offset, so it falls on the other side of the
		// graphic from the shadow.
		g.setTransform(shiftPos);
		g.drawImage(srcImage, 0, 0, null);
		g.dispose();

		// if there is blur to apply then apply it
		if (blurX > 0 || blurY > 0) {
			scratch = FastBlur.alphaBlur(scratch, scratch, blurX, blurY, highlightColor.getRed(), highlightColor.getGreen(), highlightColor.getBlue());
		}

		// apply and composite it
		g = dstImage.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, highlightAlpha));
		g.drawImage(scratch, 0, 0, null);
		g.dispose();

		// now composite in the original graphic as defined by clipping
		g = dstImage.createGraphics();
		// DstIn keeps shadow and highlight only where the source is opaque, so the bevel stays
		// inside the graphic.
		g.setComposite(AlphaComposite.DstIn);
		g.drawImage(srcImage, 0, 0, null);
		// Knockout removes the graphic itself, leaving only the bevel edges; otherwise the
		// original is drawn beneath them.
		if (knockout) {
			g.setComposite(AlphaComposite.Dst);
		} else {
			g.setComposite(AlphaComposite.DstOver);
		}
		g.drawImage(srcImage, 0, 0, null);
		g.dispose();

		// Only the scratch image is returned to the pool; dstImage now belongs to the rendering.
		ImageUtilities.checkinImage(scratch);
		rendering.setImage(dstImage, true);

	}

}
