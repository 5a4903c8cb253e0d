/*
 * Draws a thin rounded outline in one color around a component and reports a fixed 2-pixel inset
 * on every side. The border is marked not opaque, so whatever lies under the inset area shows
 * through around the drawn line.
 */
package com.t4l.swing;

import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

class RoundedStencilBorder extends AbstractBorder
{
	// A rounded border in the frame color, 2 pixels wide on all sides
	static private final long serialVersionUID = 1L;

	Color frame;
		
	public RoundedStencilBorder(Color frame)
	{	super();
		this.frame = frame;
	}

	public Insets getBorderInsets(Component c, Insets insets)
	{
		// A null argument gets a new Insets; otherwise the caller's object is overwritten and
		// returned, so callers can reuse one instance.
		if(insets == null) insets = new Insets(2,2,2,2);
		insets.left = 2;
		insets.top = 2;
		insets.right = 2;
		insets.bottom = 2;
		return insets;
	}

	public Insets getBorderInsets(Component c)
	{	return new Insets(2,2,2,2);
	}

	public boolean isBorderOpaque()
	{	return false;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
	{	
		// The color is the one given to the constructor, and it is read on every paint.
		g.setColor(frame);
		
		((Graphics2D)g).setRenderingHints(VisualComponent.previewHints);
		
		// The outline starts one pixel above y and uses 3-pixel corner arcs.
		g.drawRoundRect(x,y-1,w,h,3,3);
	}


}
