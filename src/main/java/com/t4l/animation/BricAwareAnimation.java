package com.t4l.animation;

import com.t4l.text.effects.BricAnimationGenerator;

/**
 * Bric-aware animation class.
 *  
 */
public interface BricAwareAnimation extends Animation {
	/**
	 * Return the number of 2D bric animations for this bric animation. 
	 * 
	 * @return bricAnimationCount
	 */
	public int getBricAnimationCount();

	/**
	 * Return the 2D bric animation at the given index.
	 * 
	 * @param i Index of 2D bric animation
	 * @return Actual BricAnimation2DInstance at the given index
	 */
	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i);
}
