/*
 * Wraps another Icon with blank margins: it reports the wrapped size plus the insets and paints
 * the wrapped icon shifted by the left and top insets. The rectangle constructor derives insets
 * that center the icon within a given area and rejects icons larger than that area.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PaddedIcon implements Icon
{
	Icon orig;
	Insets insets;
	
	public PaddedIcon(BufferedImage image, Rectangle bigRect)
	{
		this(new ImageIcon(image), bigRect);
	}
	
	/**
	 * Builds a padded icon given an icon
	 * @param orig
	 * @param bigRect the rectangle the entire area of the icon
	 * should fit into.
	 */
	public PaddedIcon(Icon orig, Rectangle bigRect)
	{
		// Only the rectangle's width and height are used; its position is ignored.
		if (orig.getIconHeight() > bigRect.height ||
			orig.getIconWidth() > bigRect.width)
		{
			throw new IllegalArgumentException(
				"the icon " +
				"(" + orig.getIconWidth() + "x" + orig.getIconHeight() + ") " +
				"must be smaller than the rectangle (" +
				bigRect + ")");
		}
		this.orig = orig;
		
		// Odd leftover space goes to the bottom and right: an icon 91 high in a 100-high rectangle
		// gets top 4 and bottom 5.
		int top = (bigRect.height - orig.getIconHeight())/2;
		int left = (bigRect.width - orig.getIconWidth())/2;
		int bottom = 
			bigRect.height - orig.getIconHeight()- top;
		int right = 
			bigRect.width - orig.getIconWidth() - left;
		insets = new Insets(top, left, bottom, right);
	}
	
	public PaddedIcon(Icon orig, int insets)
	{
		this(orig, new Insets(insets, insets, insets, insets));
	}
	
	public PaddedIcon(Icon orig, int top, int left, int bottom, int right)
	{
		this(orig, new Insets(top, left, bottom, right));
	}
	
	public PaddedIcon(Icon orig, Insets insets)
	{
		// Stores the given Insets object itself, so later changes to it change this icon's size
		// and offset.
		this.orig = orig;
		this.insets = insets;
	}
	
	public int getIconHeight()
	{
		return (orig.getIconHeight() + insets.top + insets.bottom);
	}
	
	public int getIconWidth() 
	{
		return (orig.getIconWidth() + insets.left + insets.right);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) 
	{
		orig.paintIcon(
			c, 
			g, 
			x + insets.left,
			y + insets.top);
	}
}
