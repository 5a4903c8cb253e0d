/*
 * Builds a brush image whose alpha comes from a subclass's PerlinPaint filled inside a subclass's
 * outline. The constructor derives a clamped scale from the width, redraws through updateImage
 * until isAcceptable finds the mean alpha inside a scale-dependent band, then recolours the kept
 * alpha with the given paint. dispose hands the image back to ImageUtilities.
 */
package com.t4l.raster.paint;

import com.t4l.Closet;
import com.t4l.awt.PerlinPaint;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Random;

public abstract class PerlinBrushImage {
	protected static final float MIN_SCALE = 1.5f;
	protected static final float MAX_SCALE = 2.6f;
	private static final LinearFunction widthToScaleFunction = new LinearFunction(0,MIN_SCALE,80,MAX_SCALE);
	private static final LinearFunction scaleToMinAlphaFunction = new LinearFunction(MIN_SCALE,.15,MAX_SCALE,.12);
	private static final LinearFunction scaleToMaxAlphaFunction = new LinearFunction(MIN_SCALE,.18,MAX_SCALE,.13);
	BufferedImage image;
	Paint paint;
	int width;
	int height;
	final Random random;
	final double scale;

	public PerlinBrushImage(Dimension size, Paint paint, long randomSeed) {
		random = new Random(randomSeed);
		image = ImageUtilities.checkoutImage(size.width,size.height);
		boolean regenerate = true;
		double s = widthToScaleFunction.evaluate(size.width);
		// Whatever the width, scale ends up within MIN_SCALE..MAX_SCALE.
		if (s<MIN_SCALE){
			s = MIN_SCALE;
		}
		if (s>MAX_SCALE){
			s = MAX_SCALE;
		}
		scale = s;
		int loop = 0;
		while (regenerate){
			loop++;
			// At most 39 images are drawn; on the 40th pass the size, scale and seed go to
			// standard error and the last image is kept though it failed the check.
			if (loop==40){
				System.err.println("PerlinBrushImage: size.width = "+size.width+ " scale = "+scale + " seed = "+randomSeed);
				break;
			}
			updateImage();
			regenerate = !isAcceptable(image,scaleToMinAlphaFunction.evaluate(scale),scaleToMaxAlphaFunction.evaluate(scale));
		}
		// SrcIn keeps each pixel's alpha but takes colour from paint; images only 1 pixel wide or
		// tall skip this.
		if (size.width>1&&size.height>1){
			Graphics2D g = image.createGraphics();
			g.setColor(Color.black);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g.setComposite(AlphaComposite.SrcIn);
			g.setPaint(paint);
			g.fillRect(0,0,size.width,size.height);
			g.dispose();
		}
		width = size.width;
		height = size.height;
		this.paint = paint;
	}
	protected void updateImage() {
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0,0,image.getWidth(),image.getHeight());
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				1));
		g.setPaint(getPerlinPaint());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.fill(getOutline(new Dimension(image.getWidth(),image.getHeight())));
		g.dispose();
	}
	protected abstract PerlinPaint getPerlinPaint();
	protected abstract Shape getOutline(Dimension size);
	/**
	 * True when mean alpha, as a fraction of 255, lies in min..max. Each row's sum is divided by
	 * 255*width and by height, so rows add up to the mean: a 10x10 image with 15 opaque pixels
	 * gives 0.15.
	 */
	protected boolean isAcceptable(BufferedImage bi,double min,double max){
		int width = bi.getWidth();
		int height = bi.getHeight();
		int[] row = Closet.getIntArray(width);
		double alphaFraction = 0;
		try {
			for(int y=0;y<height;y++){
				bi.getRaster().getDataElements(0,y,width,1,row);
				int rowAlphaSum = 0;
				for(int x=0;x<width;x++){
					row[x]=(row[x]>>24&0xff);
					rowAlphaSum+= row[x];
				}
				alphaFraction += ((rowAlphaSum/(255.0d*width))/height);
			}
		}
		finally {
			// Returned in finally, so the buffer goes back even if reading throws.
			Closet.putIntArray(row);
			row = null;
		}
		return alphaFraction>=min&&alphaFraction<=max;
	}
	protected void dispose(){
		ImageUtilities.checkinImage(image);
		image = null;
	}
}
