/*
 * Wraps an icon so that it reports and paints at a different size. The reported size is the
 * wrapped icon's size times the scale, rounded to the nearest pixel. Painting temporarily scales
 * the graphics transform and forces bilinear interpolation, then restores both.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

/** Paints another icon scaled by a factor, using bilinear interpolation.
 */
public class ScaledIcon implements Icon
{
	Icon original;
	float scale = 1.0f;
		
	public ScaledIcon(Icon icon, int newMaxDimension)
	{	this(icon);
		// Example: a 32x16 icon with newMaxDimension 64 gives max 32 and scale 2.0, so the larger
		// side becomes 64.
		int max = Math.max(icon.getIconWidth(), icon.getIconHeight());
		setScale( (float)newMaxDimension/ (float)max);
		}
	
	public ScaledIcon(Icon icon, float scale)
	{	this(icon);
		setScale(scale);
	}

		public ScaledIcon(Icon icon)
{	original = icon;
	}

	
	public float getScale()
	{	return scale;
	}
	
	public void setScale(float scale)
	{	this.scale = scale;
	}
	
	public int getIconWidth()
	{	return (int)((original.getIconWidth()*scale) + .5);
	}

	public int getIconHeight()
	{	return (int)((original.getIconHeight()*scale) + .5);
		}

	/**
	 * This one transform is reused and overwritten on every paint.
	 */
	AffineTransform transform = new AffineTransform();
	public void paintIcon(Component c, Graphics graphics, int x, int y)
	{	if(scale == 1)
		{	original.paintIcon(c,graphics,x,y);
			return;
		}
		
		
		Graphics2D g2d = (Graphics2D)graphics;
		Object oldInterpolationHint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		// A null previous hint cannot be put back with setRenderingHint, so in that case the whole
		// hint set is saved and restored instead.
		if(oldInterpolationHint != null)
		{
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			AffineTransform old = g2d.getTransform();
			// The transform is the current one, then translated to x,y, then scaled, so a point at
			// 0,0 in the icon lands at x,y on screen.
			transform.setTransform(old);
			transform.translate(x,y);
			transform.scale(scale,scale);
			g2d.setTransform(transform);
			// The icon is painted at the origin of its own scaled space.
			original.paintIcon(c, g2d, 0, 0);
			g2d.setTransform(old);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolationHint);
		} else
		{
			RenderingHints oldHints = g2d.getRenderingHints();
			AffineTransform old = g2d.getTransform();
			transform.setTransform(old);
			transform.translate(x,y);
			transform.scale(scale,scale);
			g2d.setTransform(transform);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			original.paintIcon(c, g2d, 0, 0);
			g2d.setTransform(old);
			g2d.setRenderingHints(oldHints);
		}
	}
	

}
