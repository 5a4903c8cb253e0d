/*
 * Shows one Paintable in a zoomable, scrollable preview, with mouse-wheel zoom as the default.
 * Each paint first fills the Paintable's bounds with a light-gray and white checkerboard and
 * outlines them in dark gray, working in screen coordinates. It then switches to the abstract
 * transform and lets the Paintable draw itself. The content size is the Paintable's width and
 * height, or zero when none is set.
 */
package com.t4l.swing;

import com.t4l.awt.Paintable;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.image.ImageUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class ScrollablePaintable extends ScrollablePreview {
	Paintable paintable;

	public ScrollablePaintable() {
	}

	public ScrollablePaintable(Paintable paintable) {
		setPaintable(paintable);
	}

	/**
	 * This is the side of one checker square in pixels; 15 gives a 30x30 repeating tile.
	 */
	protected int transparentCheckerSize = 15;

	/**
	 * This fill is static and shared by all instances. It is built on the first paint from the
	 * square size of whichever instance paints first.
	 */
	protected static Paint checkerFill = null; 
	
	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) throws NoninvertibleTransformException {
		if(paintable != null) {
			// The rectangle starts at the origin and is one pixel smaller in each direction, so a
			// 100x50 paintable gives a 99x49 rectangle.
			Rectangle rectBounds = new Rectangle(paintable.getWidth()-1, paintable.getHeight()-1);
			
			  if(checkerFill == null) {
				  // The tile is two squares per side: all light gray, with white in the top-left
				  // and bottom-right squares.
				  BufferedImage checker = ImageUtilities.checkoutImage(transparentCheckerSize*2,transparentCheckerSize*2);
				  Graphics2D checkerGraphics = checker.createGraphics();
	
				  checkerGraphics.setColor(Color.lightGray);
				  checkerGraphics.fillRect(0, 0, checker.getWidth(), checker.getHeight());
				  checkerGraphics.setColor(Color.white);
				  checkerGraphics.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
				  checkerGraphics.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
				  
				  checkerGraphics.dispose();
				  
				  checkerFill = new TexturePaint(checker, new Rectangle(0,0,checker.getWidth(),checker.getHeight()));
			  }
	
			 
			  
			  // Filling and stroking under the screen transform keeps the checker squares and the
			  // 1-pixel border at a constant screen size whatever the zoom.
			  g.setTransform(screenTransform);
			  g.setPaint(checkerFill);
			  Rectangle2D screenBounds = transformToScreen(rectBounds);
			  g.fill(screenBounds); // draw the checker pattern
			  g.setColor(Color.darkGray);
			  g.setStroke(new BasicStroke(1));
			  g.draw(screenBounds); // draw the border
			  
			  // switch back to painting in the abstract coordinate system
			  g.setTransform(abstractTransform);
			  paintable.paint(g, true);
			
		
		}

	}

	/**
	 * The width is zero when no paintable is set.
	 */
	public int getContentsWidth() {
		if (paintable != null)
			return paintable.getWidth();
		return 0;
	}

	public int getContentsHeight() {
		if (paintable != null)
			return paintable.getHeight();
		return 0;
	}

	public Paintable getPaintable() {
		return paintable;
	}

	public void setPaintable(Paintable paintable) {
		this.paintable = paintable;
		// The repaint shows the new paintable at once.
		repaint();
	}

	public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior() {
		return PreviewMouseWheelListener.Behavior.ZOOM;
	}

}
