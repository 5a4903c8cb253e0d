package com.t4l.mac;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;

/** Helps keep track of how the Mac does its rendering */
class Layer {

	/**
	 * Pixels of this layer; pixel (0,0) is at device point (r.x, r.y).
	 */
	BufferedImage bi;
	Rectangle r;
	boolean rendered;
	
	/**
	 * Creates an empty, transparent layer covering r that still accepts drawing calls.
	 */
	public Layer(Rectangle r) {
		this.r = r;
		bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		rendered = false;
	}

	/**
	 * Wraps an image that is already complete; every drawing call on this layer is then ignored.
	 */
	public Layer(Rectangle r, BufferedImage bi) {
		this.r = r;
		this.bi = bi;
		rendered = true;
	}
	
	/** Draw a shape to the layer, if it isn't rendered */
	public void draw(Graphics2D g, Shape s) {
		if(rendered) return;
		Graphics2D g2 = bi.createGraphics();
		// The translate must come before the caller's transform so device coordinates map into the
		// buffer: device point (r.x+5, r.y+2) lands at buffer pixel (5,2).
		g2.translate(-r.x, -r.y);				
		g2.transform(g.getTransform());				
		// The clip is set after the transform, so it is read in the caller's user space just as it
		// was on g.
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setComposite(g.getComposite());
		g2.setRenderingHints(g.getRenderingHints());
		g2.draw(s);				
		g2.dispose();						
	}
	
	/** Draw a renderable image to the layer, if it isn't rendered */
	public void drawRenderableImage(Graphics2D g, RenderableImage image, AffineTransform transform) {
		if(rendered) return;
		Graphics2D g2 = bi.createGraphics();
		g2.translate(-r.x, -r.y);				
		g2.transform(g.getTransform());				
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setComposite(g.getComposite());
		g2.setRenderingHints(g.getRenderingHints());
		g2.drawRenderableImage(image, transform);
		g2.dispose();						
	}
	
	/** Draw a rendered image to the layer, if it isn't rendered */
	public void drawRenderedImage(Graphics2D g, RenderedImage image, AffineTransform transform) {
		if(rendered) return;
		Graphics2D g2 = bi.createGraphics();
		g2.translate(-r.x, -r.y);				
		g2.transform(g.getTransform());				
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setComposite(g.getComposite());
		g2.setRenderingHints(g.getRenderingHints());
		g2.drawRenderedImage(image, transform);
		g2.dispose();						
	}
	
	/** Copy an area within the layer, if it isn't rendered */
	public void copyArea(Graphics2D g, int x, int y, int w, int h, int dx, int dy) {
		if(rendered) return;
		Graphics2D g2 = bi.createGraphics();
		g2.translate(-r.x, -r.y);				
		g2.transform(g.getTransform());				
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setComposite(g.getComposite());
		g2.setRenderingHints(g.getRenderingHints());
		g2.copyArea(x, y, w, h, dx, dy);
		g2.dispose();						
	}
	
	/** Commit this layer to the actual panel */			
	public void commit(Graphics2D g, Shape originalClipping) {
		// Works on a copy so that clearing the clip and transform here does not change the
		// caller's graphics; originalClipping is not used.
		g = (Graphics2D) g.create();
		g.setClip(null);
		g.setTransform(new AffineTransform());
		g.setComposite(AlphaComposite.SrcOver);
		// The identity transform and SrcOver put the buffer at its device rectangle, blended over
		// whatever is already drawn.
		g.drawImage(bi, r.x, r.y, r.width, r.height, null);
		g.dispose();
	}
	
	/** Draw an image to the layer, if it isn't rendered */
	public boolean drawImage(Graphics2D g, Image image, int x, int y, ImageObserver obs) {
		// An already rendered layer reports the image as fully drawn.
		if(rendered) return true;
		Graphics2D g2 = bi.createGraphics();
		g2.translate(-r.x, -r.y);				
		g2.transform(g.getTransform());				
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setComposite(g.getComposite());
		g2.setRenderingHints(g.getRenderingHints());
		boolean drawn =  g2.drawImage(image, x, y, obs);
		g2.dispose();		
		return drawn;	
	}
	
	/** Draw a scaled image to the layer, if it isn't rendered */
	public boolean drawImage(Graphics2D g, Image image, int x, int y, int w, int h, ImageObserver obs) {
		if(rendered) return true;
		Graphics2D g2 = bi.createGraphics();
		g2.translate(-r.x, -r.y);				
		g2.transform(g.getTransform());				
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setComposite(g.getComposite());
		g2.setRenderingHints(g.getRenderingHints());
		boolean drawn =  g2.drawImage(image, x, y, w, h, obs);
		g2.dispose();		
		return drawn;						
	}
	
	/** Fill a shape in the layer, if it isn't rendered */
	public void fill(Graphics2D g, Shape s) {
		if(rendered) return;
		Graphics2D g2 = bi.createGraphics();
		g2.translate(-r.x, -r.y);				
		g2.transform(g.getTransform());				
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setComposite(g.getComposite());
		g2.setRenderingHints(g.getRenderingHints());
		g2.fill(s);
		g2.dispose();						
	}

}
