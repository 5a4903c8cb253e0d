/*
 * Declares getting and setting an object's alpha as a float.
 */
package com.t4l.awt;

public interface HasTransparency {
	public void setAlpha(final float n);
	public float getAlpha();
}
