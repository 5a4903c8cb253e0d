/*
 * Records, without drawing anything, the device-space rectangles that drawing calls would touch.
 * Shape, stroke and copy calls transform their bounds, clip them and merge them into the last
 * rectangle in layers. Image draws and solid rectangle fills only widen a rectangle that is
 * already open. Text calls push a placeholder so that the next shape call starts a new rectangle.
 * Copies made by create share the same layers list, so all of them feed one result.
 */
package com.t4l.mac;

import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Vector;

import javax.swing.JPanel;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/** A Graphics2D that draws nothing, but keeps track of the areas modified by
 *  the drawing calls (clipped by the current clip). Text drawing calls close
 *  the current area so later calls start a new one.
 */
public class MacPeekGraphics2D extends AbstractGraphics2D {

	/** The list of areas that have changed due to calls to this GraphicsContext */
	Vector layers = new Vector();

	Vector images = new Vector();

	boolean disposed = false;

	/**
	 * The list starts with the placeholder, which means no area is open yet.
	 */
	protected MacPeekGraphics2D() {
		super(false);
		gc = new GraphicContext();
		layers.add(placeholder);
		setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
	}

	/**
	 * Shares the parent's layers list rather than copying it and starts with the parent's disposed
	 * flag. Disposing the copy later leaves the parent usable.
	 */
	private MacPeekGraphics2D(MacPeekGraphics2D m) {		
		super(m);
		this.layers = m.layers;
		this.disposed = m.disposed;
		setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
	}

	boolean useProperAreas = true;
	
	/**
	 * The offset is a stroke width, and the area grows by offset/2+1 on each side, truncated: a
	 * width of 3 gives (int)2.5 = 2 pixels. Synchronizing on layers keeps the read and replace of
	 * the last entry atomic across copies that share it.
	 */
	private void addShape(Shape shape, float offset) {
		synchronized(layers) {
			AffineTransform tx = getTransform();
			shape = tx.createTransformedShape(shape);
			Rectangle area;
			if(useProperAreas) {
				Area a1 = new Area(shape);
				if(getClip() != null) {
					Area a2 = new Area(tx.createTransformedShape(getClip()));
					a1.intersect(a2);
				}
				area = a1.getBounds();
				if(offset != 0)
					area.grow((int)(offset/2.0f + 1), (int)(offset /2.0f + 1));
			}
			else {
				Rectangle bounds = shape.getBounds();
				if(offset != 0)
					bounds.grow((int)(offset/2.0f + 1), (int)(offset /2.0f + 1));
				Rectangle clipping = tx.createTransformedShape(getClip()).getBounds();
				area = bounds.intersection(clipping);
			}
		
			// Empty or fully clipped areas are dropped, which leaves the last entry unchanged.
			if(area.height > 0 && area.width > 0) {
				Object obj = layers.get(layers.size()-1);
				// A placeholder slot is replaced by a new rectangle, which starts a new area.
				// Otherwise the area is unioned into the open rectangle in place.
				if(obj == placeholder) {
					layers.remove(layers.size()-1);
					layers.add(area);
				}
				else if(obj instanceof Rectangle) {
					Rectangle r = (Rectangle)obj;
					r.add(area);
				}
			}
		}
	}

	/** Closes the current area so the next drawing call starts a new one. */
	private void wrapLayer() {
		// Pushing only when the last entry is not already the placeholder stops consecutive text
		// calls from stacking placeholders.
		Object obj = layers.get(layers.size()-1);
		if(obj == placeholder)
			return;
		layers.add(placeholder);
	}
	
	/** Throws an IllegalArgumentException if the transform is not invertible. */
	public void setTransform(AffineTransform at) {
		// A zero determinant means the transform cannot be inverted. Here the check runs before
		// the transform is stored.
		if(at.getDeterminant() == 0) {
			throw new IllegalArgumentException("Transform must be invertible: " + at);
		}		
		super.setTransform(at);
	}
	
	public void transform(AffineTransform at) {
		// Unlike setTransform, this check runs after the change is applied, so the singular
		// transform is already in place when the exception is thrown. The same holds for scale and
		// shear.
		super.transform(at);
		if(getTransform().getDeterminant() == 0) {
			throw new IllegalArgumentException("Transform must be invertible: " + getTransform());	
		}
	}
	public void scale(double sx, double sy) {
		super.scale(sx, sy);
		if(getTransform().getDeterminant() == 0) {
			throw new IllegalArgumentException("Transform must be invertible: " + getTransform());
		}
	}
	public void shear(double shx, double shy) {
		super.shear(shx, shy);
		if(getTransform().getDeterminant() == 0) {
			throw new IllegalArgumentException("Transform must be invertible: " + getTransform());	
		}
	}

	
	private void addShape(Shape shape) {
		addShape(shape, 0);
	}

	/**
	 * While the last entry is the placeholder, nothing is recorded.
	 */
	private void addImage(Rectangle2D r) {
		Object obj = layers.get(layers.size()-1);
		if(obj == placeholder)
			return;
		addShape(r, 0);
	}





	public void draw(Shape s) {
		if(disposed) return;
		Stroke stroke = getStroke();
		// Strokes other than BasicStroke are turned into their outline shape and recorded as a
		// fill.
		if(stroke instanceof BasicStroke) {
			BasicStroke b = (BasicStroke)stroke;
			// The line width is passed as the offset; addShape grows by half of it, since a stroke
			// reaches half its width outside the outline.
			addShape(s, b.getLineWidth());
		}
		else
			fill(stroke.createStrokedShape(s));
	}

	public void drawRenderableImage(RenderableImage image, AffineTransform transform) {
		if(disposed) return;
		// The image transform is applied only for the duration of this call, so the image bounds
		// map into device space; then the previous transform is restored.
		AffineTransform oldTransform = getTransform();
		transform(transform);
		addImage(new Rectangle2D.Float(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight()));
		setTransform(oldTransform);
	}

	public void drawRenderedImage(RenderedImage image, AffineTransform transform) {
		if(disposed) return;
		AffineTransform oldTransform = getTransform();
		transform(transform);
		addImage(new Rectangle(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight()));
		setTransform(oldTransform);
	}

	public void releaseImages() {
		while(images.size() > 0) {
			BufferedImage bi = (BufferedImage)images.remove(0);
			bi.flush();
		}
	}
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		if(disposed) return;
		// Text is not measured; it only closes the current area.
		wrapLayer();
	}

	public void drawString(AttributedCharacterIterator aci, float x, float y) {
		if(disposed) return;
		wrapLayer();
	}

	public void drawString(String str, float x, float y) {
		if(disposed) return;
		wrapLayer();
	}



	public void fill(Shape s) {
		if(disposed) return;
		// Only rectangles painted with exactly the Color class take this path. For example,
		// fill(10,20,30,5) maps the unit square to x 10..40 and y 20..25.
		if(s instanceof Rectangle2D && getPaint().getClass().equals(Color.class)) {

			Rectangle2D r = (Rectangle2D)s;
			AffineTransform oldT = getTransform();			
			// This translate and scale map the unit square (0,0,1,1) onto the rectangle; a zero
			// width or height covers no pixels and records nothing.
			if(r.getWidth() == 0 || r.getHeight() == 0)
				return;
			translate(r.getX(), r.getY());			
			scale(r.getWidth(), r.getHeight());
			addImage(new Rectangle(0,0,1,1));
			setTransform(oldT);
		}
		else {			
			addShape(s);
		}
	}

	public void setXORMode(java.awt.Color xorColor) {

	}




	public GraphicsConfiguration getDeviceConfiguration() {
		return null;
	}

	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		if(disposed) return;
		// Records the destination of the copy: copyArea(0,0,10,10,5,0) marks x 5..15.
		addShape(new Rectangle(x + dx, y + dy, w, h));

	}

	public Graphics create() {
		return new MacPeekGraphics2D(this);
	}

	public void dispose() {		
		disposed = true;
	}


	public java.awt.FontMetrics getFontMetrics(Font f) {
		// Metrics come from the static graphics of a 1x1 image, which all instances share.
		return fmg.getFontMetrics(f);
	}	

	private static Object mediaTrackerLock = new Object();
	private static MediaTracker mediaTracker;

	private static Graphics2D fmg;
	static {
		BufferedImage bi = new BufferedImage(1,1, BufferedImage.TYPE_INT_ARGB);
		fmg = bi.createGraphics();
	}
	public boolean drawImage(Image image, int x, int y, ImageObserver obs) {
		if(disposed) return true;
		if(image instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage)image;
			addImage(new Rectangle(x, y, bi.getWidth(), bi.getHeight()));		
		}
		else {
			// A non-buffered image may not know its size yet, so the single shared MediaTracker
			// waits for it to load, under the lock. An interrupt skips recording, and the image is
			// removed from the tracker in either case.
			synchronized(mediaTrackerLock) {
				if(mediaTracker == null)
					mediaTracker = new MediaTracker(new JPanel());			
				mediaTracker.addImage(image, 0);
				try {
					mediaTracker.waitForAll();
					addImage(new Rectangle(x, y, image.getWidth(null), image.getHeight(null)));
				} catch (InterruptedException e) {
				}
				mediaTracker.removeImage(image, 0);
			}
		}
		return true;
	}

	public boolean drawImage(Image image, int x, int y, int w, int h,
			ImageObserver obs) {
		if(disposed) return true;		
		// The scaled size w by h is recorded as given, without waiting for the image.
		addImage(new Rectangle(x, y, w, h));
		return true;
	}


	/**
	 * Marker entry in layers meaning no area is open. It is compared by identity.
	 */
	private static Object placeholder = new Object(); 
}
