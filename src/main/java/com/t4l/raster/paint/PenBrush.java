/*
 * Makes circular pen brushes whose pixels come from a faint 2x2 texture of the fill paint. A
 * PenImage built from the fill is cached in lastImage and rebuilt only when a call passes a fill
 * not equal to the cached one. createBrush fills one randomly rotated circle with that texture and
 * wraps it in an ImageBrush, while createPreviewImage stacks eight such fills.
 */
package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class PenBrush extends AbstractBrushFactory {
	/**
	 * Holds a 2x2 image filled with the paint and then given alpha 8 on one diagonal and 18 on the
	 * other, so tiling it gives a faint checkerboard; paint is kept for the cache check.
	 */
	class PenImage {
		BufferedImage textureImage = new BufferedImage(2,2,BufferedImage.TYPE_INT_ARGB);
		Paint paint;
		public PenImage(Paint paint){
			Graphics2D g = textureImage.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, textureImage.getWidth(), textureImage.getHeight());
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1));
			g.setPaint(paint);
			g.fillRect(0, 0, 2, 2);
			g.dispose();
			setAlpha(0,0,8);
			setAlpha(0,1,18);
			setAlpha(1,0,18);
			setAlpha(1,1,8);
			this.paint = paint;
		}
		/**
		 * Replaces only the alpha byte and keeps the RGB bits; alpha must be 0..255, and because
		 * the low 24 bits are masked the addition acts like a bitwise OR.
		 */
		private void setAlpha(int x, int y, int alpha){
			int rgb = textureImage.getRGB(x,y);
			rgb = (alpha<<24) + (rgb&0x00ffffff);
			textureImage.setRGB(x, y, rgb);
		}
		
	}
	
	PenImage lastImage;

	@Override
	public Shape getOutline(Dimension size) {		
		GeneralPath shape = new GeneralPath();
		shape.append(new Ellipse2D.Float(0,0,size.width,size.height),false);
		return shape;
	}

	@Override
	public synchronized BufferedImage createPreviewImage(Dimension size, Paint fill) {
		if (size.width!=size.height){
			throw new IllegalArgumentException("this brush can only be used when the width & height are the same.");
		}
		// Equal paints reuse the texture; a different fill replaces the cached one for later
		// calls.
		if (lastImage==null || !lastImage.paint.equals(fill)){
			lastImage = new PenImage(fill);
		}
		
		BufferedImage image = ImageUtilities.checkoutImage(size.width,size.height);
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		g = image.createGraphics();
		g.setPaint(new TexturePaint(lastImage.textureImage, new Rectangle(0,0,2,2)));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		// Each pass adds another random rotation about the centre to the transform; the circle
		// stays the same, only the texture grid turns, and the eight low-alpha fills build up.
		for(int i=0;i<8;i++){
			g.translate(image.getWidth()/2, image.getHeight()/2);
			g.rotate(Math.random()*2*Math.PI);
			g.translate(-image.getWidth()/2, -image.getHeight()/2);
			g.fill(new Ellipse2D.Float(0,0,size.width,size.height));
		}
		g.dispose();
		return image;
	}

	@Override
	public Brush createBrush(Dimension size, Paint fill) {
		if (size.width!=size.height){
			throw new IllegalArgumentException("this brush can only be used when the width & height are the same.");
		}
		if (lastImage==null || !lastImage.paint.equals(fill)){
			lastImage = new PenImage(fill);
		}
		BufferedImage image = ImageUtilities.checkoutImage(size.width,size.height);
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(image.getWidth()/2, image.getHeight()/2);
		// One random rotation about the centre turns the texture grid, so each brush created
		// differs.
		g.rotate(Math.random()*2*Math.PI);
		g.translate(-image.getWidth()/2, -image.getHeight()/2);
		g.setPaint(new TexturePaint(lastImage.textureImage, new Rectangle(0,0,2,2)));
		g.fill(new Ellipse2D.Float(0,0,size.width,size.height));
		g.dispose();
		return new ImageBrush(image);
	}
	@Override
	public String getName() {
		return "pen";
	}
	@Override
	public boolean has3D() {
		return false;
	}

	@Override
	public boolean hasSoftness() {
		return false;
	}

	@Override
	public double calculateSpacing() {
		return 0.1;
	}

	@Override
	public int hashCode(){
		// Hashes only the name, so every PenBrush instance has the same hash.
		return this.getName().hashCode();
	}

	@Override
	public RefreshPolicy getRefreshPolicy() {
		return RefreshPolicy.REFRESH_ON_MOUSE_RELEASE;
	}
}
