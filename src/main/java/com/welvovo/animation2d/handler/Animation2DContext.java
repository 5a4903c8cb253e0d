package com.welvovo.animation2d.handler;

import com.welvovo.animation.handler.AnimationContext;

public interface Animation2DContext extends AnimationContext {

	/**
	 * Obtain the instruction context for a particular moment of time.  
	 * 
	 * @param progress The progress through the transition
	 * 
	 * @return The instruction context that this transformation should use for this progress.
	 */
	public InstructionContext getInstructionContext(float progress);
}
