package com.t4l.plaf;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.AbstractButton;

/**
 * Supplies the colors and paints used to draw a button.
 */
public abstract class ButtonFill {
	public abstract Color getShadowHighlight(AbstractButton b);
	
	/**
	 * Each paint is computed for the given button and the rectangle it fills.
	 */
	public abstract Paint getBorder(AbstractButton b, Rectangle r);
	
	public abstract Paint getFill(AbstractButton b, Rectangle r);
}
