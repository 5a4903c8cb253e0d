package com.t4l.awt;

import java.awt.Graphics;

/**
 * A paintable object
 */
public interface Paintable
{
	/**
	 * Returns the width of the paintable object.
	 */
	public int getWidth();
	/**
	 * Returns the height of the paintable object.
	 */
	public int getHeight();
	/**
	 * Paints the object. If selected is set, highlight it.
	 */
	public void paint(Graphics g, boolean selected);
}
