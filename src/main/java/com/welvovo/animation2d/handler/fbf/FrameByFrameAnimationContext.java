package com.welvovo.animation2d.handler.fbf;

import com.welvovo.animation2d.handler.Animation2DContext;

/**
 * Animation context for frame by frame animations
 *
 */
public interface FrameByFrameAnimationContext extends Animation2DContext {
	/**
	 * Frame rate times duration, rounded up, sets the frame count, and never fewer than 2 frames
	 * are used.
	 */
	public float getFrameRate();
	public double getDuration();
	/**
	 * FrameByFrameAnimationHandler passes frame indices from 0 up to the frame count minus 1, with
	 * progress clamped to [0, 1].
	 */
	public FrameContext getFrameContext(int frame, float progress);
}
