package com.welvovo.animation2d.handler.fbf;

/**
 * The context for a frame
 *
 */

public interface FrameContext {
	/**
	 * This is the point within a transition.
	 * @return The percentage through the transition.  This will range between 0 and 1
	 */
	public float getProgress();
	
	/**
	 * The current frame number.
	 * @return The current frame number.
	 */
	public int getFrame();	
}
