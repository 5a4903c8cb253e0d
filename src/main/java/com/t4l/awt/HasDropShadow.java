/*
 * Declares the drop-shadow settings of an object: whether it is active, plus its color, alpha,
 * diffusion, offset and angle. Each setting has a getter and a setter, and invalidateShadow marks
 * the shadow for recalculation. The interface is marked deprecated.
 */
package com.t4l.awt;

import java.awt.Color;

@Deprecated
public interface HasDropShadow {
	/**
	 * One string key for each of the six shadow settings.
	 */
	public static final String SHADOW_ANGLE_KEY = "shadow angle";
	public static final String SHADOW_OFFSET_KEY = "shadow offset";
	public static final String SHADOW_DIFFUSION_KEY = "shadow blur";
	public static final String SHADOW_ALPHA_KEY = "shadow alpha";
	public static final String SHADOW_COLOR_KEY = "shadow color";
	public static final String SHADOW_ACTIVE_KEY = "shadow on";

	public void setShadowColor(final Color c);

	public boolean isShadowActive();
	public void setShadowActive(final boolean isActive);

	public Color getShadowColor();
	public void setShadowAlpha(final float a);
	public float getShadowAlpha();
	public void setShadowDiffusion(final float n);
	public float getShadowDiffusion();
	public void setShadowOffset(final float n);
	public float getShadowOffset();
	public void setShadowTheta(final float t);
	public float getShadowTheta();

	/**
	 * Marks the shadow as needing to be recalculated.
	 */
	public void invalidateShadow();
}
