package com.t4l.awt;

import java.awt.Paint;

/**
 * Fillable
 * <p>
 * This interface is implemented by objects that are capable of filling their
 * interiors with some sort of java.awt.Paint. The paint could mean a simple
 * color, a gradient, or a texture.
 * 
 */
public interface Fillable {

	/**
	 * Gets the fill of this object
	 * 
	 * @return the fill of this object
	 */
	public Paint getFill();

	/**
	 * Sets the fill of this object
	 * 
	 * @param paint
	 *            the new fill of this object
	 */
	public void setFill(Paint paint);

}
