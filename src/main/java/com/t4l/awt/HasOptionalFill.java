/*
 * Extends Fillable with a flag that turns the fill on or off.
 */
package com.t4l.awt;

public interface HasOptionalFill extends Fillable {
	public boolean isFillActive();
	public void setFillActive(final boolean isActive);
}
