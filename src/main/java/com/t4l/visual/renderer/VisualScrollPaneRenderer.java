package com.t4l.visual.renderer;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JScrollBar;

public class VisualScrollPaneRenderer extends VisualMemberRenderer<VisualScrollPane>
{
	protected static String KEY_NOT_PAINTED_YET = "notPaintedYet";
	protected static String KEY_LAST_USED_TRANSFORM = "lastUsedTransform";
	
	@Override
	public void paintMember(Graphics2D g, VisualScrollPane scrollPane, Map<VisualComponentRenderer.RenderOption, Object> options) 
	{
		AffineTransform originalTransform = g.getTransform();
		
		// Missing hints get defaults written into g, so later equals() calls never meet null and
		// child painters see the same values.
		if (g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS) == null)
		{
			g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
					VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
		}
		
		if (g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE) == null)
		{
			g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE,
					VisualComponent.VALUE_PLAYBACK_MODE_FALSE);
		}
		
		if (g.getRenderingHint(VisualComponent.KEY_RESOLUTION) == null)
		{
			g.setRenderingHint(VisualComponent.KEY_RESOLUTION,
					VisualComponent.VALUE_RESOLUTION_SPEED);
		}
		
		boolean paintingScrollbars =
				g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(
								VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);

		// Quality resolution or playback mode forces the bars on, even when controls were not
		// asked for.
		if (g.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VisualComponent.VALUE_RESOLUTION_QUALITY) ||
				g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE).equals(VisualComponent.VALUE_PLAYBACK_MODE_TRUE))
		{
			paintingScrollbars = true;
		}
		
		if (g.getRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS) == null)
		{
			g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS,
					VisualComponent.VALUE_RENDER_SCALED_CONTROLS_FALSE);
		}
		
		boolean paintingScaledScrollbars  = g.getRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS)
				.equals(VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
		
		scrollPane.setScrollBarScaling(paintingScaledScrollbars);
				
		paintingScrollbars = paintingScrollbars && 
				(scrollPane.isHorizontalScrollBarVisible() ||
						scrollPane.isVerticalScrollBarVisible());
		
		if (paintingScrollbars)
		{
			// Panes under 50 units on a side get no bars, as they would cover most of the pane.
			if (scrollPane.getWidth() < 50 || scrollPane.getHeight() < 50) 
			{
				paintingScrollbars = false;
			}
		}

		boolean isLocked = false;
		if (g.getRenderingHint(VisualScrollPane.KEY_LOCKED_CONTROLS) == null)
		{
			g.setRenderingHint(VisualScrollPane.KEY_LOCKED_CONTROLS,
					VisualScrollPane.VALUE_LOCKED_CONTROLS_OFF);
		}
		// Compared by identity, so only the exact VALUE_LOCKED_CONTROLS_ON object counts as
		// locked.
		if (g.getRenderingHint(VisualScrollPane.KEY_LOCKED_CONTROLS)==VisualScrollPane.VALUE_LOCKED_CONTROLS_ON)
		{
			isLocked = true;
		}
		

		if (!isLocked && paintingScrollbars)
		{
			scrollPane.updateScrollBars(originalTransform, paintingScrollbars, false);
		}
		
		// On the first paint, set the bounds from the untransformed outline
		if (!Boolean.TRUE.equals(scrollPane.getTransientValue(KEY_NOT_PAINTED_YET)))
		{
			scrollPane.setBounds( (Rectangle2D)scrollPane.getUntransformedOutline(false));
			scrollPane.setTransientValue(KEY_NOT_PAINTED_YET, true);
		}
		
		// Support alternate transform for painting scrollbars
		AffineTransform pretendOriginal = originalTransform;
		AffineTransform lastUsedTransform = (AffineTransform)scrollPane.getTransientValue(KEY_LAST_USED_TRANSFORM);
		// When locked, the transform stored by an earlier unlocked paint is reused so the bars
		// stay put while the scene moves; with nothing stored yet, the current transform is used.
		if (isLocked && lastUsedTransform != null)
		{
			// The pane is locked and we've used a transform in the past
			// use the last transform used so we don't move the scrollbars with the scene
			pretendOriginal = lastUsedTransform;
		}
		else if (paintingScrollbars)
		{
			// Otherwise update last transform used if necessary
			lastUsedTransform = originalTransform;
			scrollPane.setTransientValue(KEY_LAST_USED_TRANSFORM, lastUsedTransform);
		}
		
		Rectangle2D r = (Rectangle2D)scrollPane.getUntransformedOutline(false);
		
		
			
		// Paint the vertical scroll bar on the right
		int w = scrollPane.getVisibleVerticalScrollBarWidth();
		int h = scrollPane.getVisibleHorizontalScrollBarHeight();
		
		// Shift the bars by 1px on Mac
		int offset = 0;
		if (OSTricks.usingMac)
		{
			offset = 1;
		}

		if (scrollPane.isVerticalScrollBarVisible() && paintingScrollbars)
		{
			// Transform drawing coordinates
			double dx, dy;
			
			if (!scrollPane.isScrollBarScaling())
			{
				// If we're not scaling, convert the bar width to outline units
				dx = r.getX() + r.getWidth() - w / pretendOriginal.getScaleX();
				dy = r.getY() + offset;
			}
			else
			{
				// Otherwise we can get away with scaling up and down with the pane
				dx = r.getX() + r.getWidth() - w;
				dy = r.getY() + offset;
			}
			
			g.translate(dx, dy);
			
			// Undo the parent scaling, we want the scrollbars at the same pixel size always
			if (!scrollPane.isScrollBarScaling()) 
			{
				// Keeps only the device translation and drops scale and shear, so the bar is drawn
				// at its native pixel size while still landing at the point reached by the
				// translate above.
				AffineTransform currentTransform = g.getTransform();
				
				AffineTransform translate = new AffineTransform();
				translate.translate(currentTransform.getTranslateX(), currentTransform.getTranslateY());
				
				g.setTransform(translate);
				
				// Undo any weirdness when we've painting with an alternate transform
				if (pretendOriginal != originalTransform)
				{
					// Only reached when the stored transform is in use, so this scale is the
					// inverse of that stored transform's scale.
					g.scale(1.0f / pretendOriginal.getScaleX(), 1.0f / pretendOriginal.getScaleY());
				}
			}
			
			// Get the scroll bars from the scroll pane
			
			JScrollBar vScroll = scrollPane.getVerticalScrollBar();
			// The returned bar is not used.
			scrollPane.getHorizontalScrollBar();
			
			// Make sure the bar is visible before sizing it
			vScroll.setVisible(true);
			
			// This value is calculated from the outline because
			// the scroll pane component may not be sized to the viewport height
			int desiredHeight = (int)(r.getHeight() * pretendOriginal.getScaleY()) - scrollPane.getVisibleHorizontalScrollBarHeight();
		
			// Update the size to the desired height
			vScroll.setPreferredSize(new Dimension(vScroll.getWidth(),desiredHeight));
			// The pane's window is packed after resizing so the bar lays itself out at the new
			// height before it is painted; without it the thumb and track keep the old geometry.
			vScroll.setSize(new Dimension(vScroll.getWidth(),desiredHeight));
			
			// force the scroll bar to update
			VisualScrollPane.getWindow().pack();
			
		
			
			// Paint the scrollbar into a scratch image, then draw that image
			int w2 = vScroll.getWidth();
			int h2 = vScroll.getHeight();

			BufferedImage bi = VisualScrollPane.getScratchImage(w2,h2);
			
			Graphics2D g2 = bi.createGraphics();
			// The scratch image may come back holding earlier pixels, so it is cleared to
			// transparent before the bar is painted into it.
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0,0, bi.getWidth(), bi.getHeight());
			g2.setComposite(AlphaComposite.SrcOver);

			
			// The bar paints in its parent's coordinates, so shifting by its location puts its
			// top-left corner at the image origin.
			g2.translate (-vScroll.getLocation().x, -vScroll.getLocation().y);
			vScroll.paint(g2);
			g2.dispose();
		
			g.drawImage(bi, 0,0,w2,h2,0,0,w2,h2,null);

			// The scratch image is handed back once drawn, so it must not be used after this
			// point.
			ImageUtilities.checkinImage(bi);
			
			// Jump back to the original transform
			g.setTransform(originalTransform);
		}
		
		
		// Paint the horizontal scroll bar on the bottom
		if (scrollPane.isHorizontalScrollBarVisible() && paintingScrollbars)
		{
			// Transform drawing coordinates
			double dx, dy;
			
			if (!scrollPane.isScrollBarScaling()) 
			{
				// If we're not scaling, convert the bar height to outline units
				dx = r.getX() + offset;
				// This uses the current transform's scale, not the stored one, so a locked pane
				// can place the horizontal bar differently from the vertical one.
				dy = r.getY() + r.getHeight() - h / originalTransform.getScaleY();
			}
			else 
			{
				// Otherwise we can get away with scaling up and down with the pane
				dx = r.getX() + offset;
				dy = r.getY() + r.getHeight() - h;
			}
			
			g.translate(dx, dy);

			// Undo the parent scaling, we want the scrollbars at the same pixel size always
			if (!scrollPane.isScrollBarScaling()) 
			{
				AffineTransform currentTransform = g.getTransform();
				
				AffineTransform translate = new AffineTransform();
				translate.translate(currentTransform.getTranslateX(), currentTransform.getTranslateY());
				
				g.setTransform(translate);
				
				// Undo any weirdness when we've painting with an alternate transform
				if (pretendOriginal != originalTransform)
				{
					g.scale(1.0f / pretendOriginal.getScaleX(), 1.0f / pretendOriginal.getScaleY());
				}

			}
			
			// Get the scroll bar from the scroll pane
			
			JScrollBar hScroll = scrollPane.getHorizontalScrollBar();
			
			// Update the size to the outline width
			hScroll.setSize( (int)(r.getWidth() * originalTransform.getScaleX()) - scrollPane.getVisibleVerticalScrollBarWidth(),hScroll.getHeight());		
			
			// force the scroll bar to lay out at its new width
			hScroll.doLayout();
		
			// Paint the scrollbar into a scratch image, then draw that image
			int w2 = hScroll.getWidth();
			int h2 = hScroll.getHeight();

			BufferedImage bi = VisualScrollPane.getScratchImage(w2,h2);
			// Unlike the vertical path, this image is not cleared before painting.
			Graphics g2 = bi.createGraphics();
			g2.translate (-hScroll.getLocation().x, -hScroll.getLocation().y);
			hScroll.paint(g2);
			g2.dispose();
		
			g.drawImage(bi, 0,0,w2,h2,0,0,w2,h2,null);
			
			ImageUtilities.checkinImage(bi);
			
			// Jump back to the original transform
			g.setTransform(originalTransform);
		}
	}

	@Override
	public void paintMemberChildren(Graphics2D g, VisualScrollPane scrollPane, Map<VisualComponentRenderer.RenderOption, Object> options) 
	{


		boolean isLocked = false;
		// This key is read without first setting a default; a null hint just leaves the pane
		// unlocked.
		if (g.getRenderingHint(VisualScrollPane.KEY_LOCKED_CONTROLS)==VisualScrollPane.VALUE_LOCKED_CONTROLS_ON)
		{
			isLocked = true;
		}
		
		if (g.getRenderingHint(VisualComponent.KEY_RESOLUTION) == null)
		{
			g.setRenderingHint(VisualComponent.KEY_RESOLUTION,
					VisualComponent.VALUE_RESOLUTION_SPEED);
		}

		// Here both bars must be visible; a missing controls hint counts as false.
		boolean paintingScrollbars =
				VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(
								g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS)) &&
				scrollPane.isVerticalScrollBarVisible() &&
				scrollPane.isHorizontalScrollBarVisible();

		if (g.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VisualComponent.VALUE_RESOLUTION_QUALITY))
		{
			paintingScrollbars = true;
		}

		if (paintingScrollbars)
		{
			if (scrollPane.getWidth() < 50 || scrollPane.getHeight() < 50) 
			{
				paintingScrollbars = false;
			}
		}
		
		// Update the scrollbars before painting the children
		if (!isLocked && paintingScrollbars)
		{
			scrollPane.updateScrollBars(g.getTransform(), paintingScrollbars, false);
		}
		
	
		Rectangle2D myBounds = scrollPane.getBounds();

		Rectangle2D viewportBounds = null;
		Rectangle2D viewport = scrollPane.getViewport();
		
		
		if (viewport != null)
		{
			// The viewport is copied so the inset below leaves the pane's own rectangle untouched.
			viewportBounds = (Rectangle2D)viewport.clone();
		}
		else
		{
			viewportBounds = (Rectangle2D)myBounds.clone();
		}

		fillBackground(g, scrollPane, viewport);

		// Avoid overwriting the border
		viewportBounds.setFrame(viewportBounds.getX() + 1, viewportBounds.getY() + 1, 
				viewportBounds.getWidth() - 2, viewportBounds.getHeight() - 2);

		Shape lastClip = g.getClip();
		// A NaN-sized viewport is skipped, as clipping to it would hide all children.
		if (viewport != null && !Double.isNaN(viewport.getWidth()) && !Double.isNaN(viewport.getHeight()))
		{
			g.clip(viewport);
		}
		
		// The clip must be restored after the children paint, or the border and later siblings
		// would be clipped to the viewport.
		super.paintMemberChildren(g, scrollPane, options);
		
		// Go back to whatever the clip was before we changed it to the viewport
		g.setClip(lastClip);
		
		paintPaneBorder(g, scrollPane);
	}

	private void paintPaneBorder(Graphics2D g, VisualScrollPane scrollPane)
	{
		boolean paintingBorder = scrollPane.isStrokeActive();
		boolean paintingScrollbars =
				VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(
								g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS));
		
		if (paintingBorder)
		{
			Rectangle2D r = (Rectangle2D)scrollPane.getUntransformedOutline(false);
			
			g.setPaint(scrollPane.getStrokePaint());
			g.setStroke(scrollPane.getStroke());
			
			g.draw(r);
			
			int w = scrollPane.getVisibleVerticalScrollBarWidth();
			int h = scrollPane.getVisibleHorizontalScrollBarHeight();
			
			if (!scrollPane.isScrollBarScaling())
			{
				AffineTransform t = g.getTransform();
				// Both sizes divide by the X scale, so with unequal X and Y scales the corner
				// height is a little off.
				w = (int)(scrollPane.getVisibleVerticalScrollBarWidth() / t.getScaleX());
				h = (int)(scrollPane.getVisibleHorizontalScrollBarHeight() / t.getScaleX());
			}
			
			// Without controls the corner rectangle shrinks to zero size.
			if (!paintingScrollbars)
			{
				w = 0;
				h = 0;
			}
			
			boolean visibleV = false;
			boolean visibleH = false;
			
			if (scrollPane.isVerticalScrollBarVisible()) 
			{
				visibleV = true;
			}
			if (scrollPane.isHorizontalScrollBarVisible()) 
			{
				visibleH = true;
			}
			

			// Paint a rectangle where the two scroll bars meet
			r.setFrame(r.getX() + r.getWidth() - w,r.getY() + r.getHeight() - h,w,h);
			g.setColor(scrollPane.getCornerColor());
			
			if (OSTricks.usingMac) 
			{
				// On Mac, inset the corner by 1px on each side
				r.setFrame(r.getX() + 1,r.getY() + 1, r.getWidth() - 2, r.getHeight() - 2);
			}
	
			if (visibleH && visibleV)
			{
				g.fill(r);
			}
		}
	}

	private void fillBackground(Graphics2D g2, VisualScrollPane scrollPane,
			Rectangle2D viewport)
	{
		if (scrollPane.isBackgroundFillActive())
		{
			Color c = scrollPane.getBackgroundFill();
			// Nothing is filled when there is no viewport, even with a background colour set.
			if (c != null && viewport != null) 
			{
				g2.setColor(c);
				g2.fill(viewport);
			}
		}
	}

	
	
}
