package com.t4l.awt;

import java.awt.Stroke;

/**
 * A stroke that wraps an inner stroke and exposes its line width.
 */
public interface HasInnerStroke extends Stroke {
	/**
	 * Get the inner stroke used.
	 */
	public Stroke getInnerStroke();

	/**
	 * Set the inner stroke to be used.
	 * @param stroke the inner stroke to be used.
	 */
	public void setInnerStroke(Stroke stroke);

	/**
	 * Get the line width of the stroke.
	 */
	public float getLineWidth();

	/**
	 * Set the line width of the stroke.
	 * @param lineWidth the line width of the stroke
	 */
	public void setLineWidth(float lineWidth);

	/**
	 * Indicates whether some <code>other</code> object is "equal to" this
	 * one.
	 * @param other the reference object with which to compare
	 * @return <code>true</code> if this object is the same as the obj
	 *   argument; <code>false</code> otherwise
	 */
	public boolean equals(Object other);

	/**
	 * Clone this stroke.
	 * @return A cloned stroke
	 */
	public HasInnerStroke cloneStroke();
}
