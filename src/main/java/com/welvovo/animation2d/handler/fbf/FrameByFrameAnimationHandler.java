package com.welvovo.animation2d.handler.fbf;

import com.welvovo.animation.Animation;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation.handler.AnimationHandler;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionHandler;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;

/**
 * This class will process an animation frame by frame.
 */

public abstract class FrameByFrameAnimationHandler implements AnimationHandler {
	/**
	 * This is an override point for a animation transition.  It is called
	 * before each animation is processed.
	 * 
	 * @param transition The current animation
	 * @param transitionHandler The current transition context
	 */
	protected abstract void preprocessAnimation(Animation transition, FrameByFrameAnimationContext transitionHandler);

	/**
	 * This is an override point for a animation transition.  It is called
	 * after each animation is processed.
	 * 
	 * @param transition The current animation
	 * @param transitionHandler The current transition context
	 */
	protected abstract void postprocessAnimation(Animation transition, FrameByFrameAnimationContext transitionHandler);

	/**
	 * This is an override point for a animation transition.  It is called
	 * before each frame is processed.
	 * 
	 * @param transition The current transition
	 * @param transitionHandler The current transition handler
	 * @param frameContext The context of the current frame
	 */
	protected abstract void preprocessFrame(Animation transition, FrameByFrameAnimationContext transitionHandler, FrameContext frameContext);

	/**
	 * This is an override point for a animation transition.  It is called
	 * after each frame is processed.
	 * 
	 * @param transition The animation
	 * @param transitionHandler The animation handler
	 * @param frameContext the context of the current frame
	 */
	protected abstract void postprocessFrame(Animation transition, FrameByFrameAnimationContext transitionHandler, FrameContext frameContext);

	/**
	 * This is an override point for a animation transition.  It is called
	 * before each instruction is processed.
	 * 
	 * @param transition The animation
	 * @param instruction The current instruction
	 * @param transitionHandler The animation handler
	 * @param frameContext the context of the current frame
	 * @param instructionContext the context of the current instruction
	 */
	protected abstract void preprocessInstruction(Animation transition, Instruction2D instruction, FrameByFrameAnimationContext transitionHandler, FrameContext frameContext, FrameByFrameInstructionContext instructionContext);

	/**
	 * This is an override point for a animation transition.  It is called
	 * after each instruction is processed.
	 * 
	 * @param transition The animation
	 * @param instruction The current instruction
	 * @param transitionHandler The animation handler
	 * @param frameContext the context of the current frame
	 * @param instructionContext the context of the current instruction
	 */
	protected abstract void postprocessInstruction(Animation transition, Instruction2D instruction, FrameByFrameAnimationContext transitionHandler, FrameContext frameContext, FrameByFrameInstructionContext instructionContext);

	public void processAnimation(Animation animation, AnimationContext transformationHandler) {
		// The context must be a FrameByFrameAnimationContext, or this cast throws
		// ClassCastException before any hook runs.
		FrameByFrameAnimationContext fbfContext = (FrameByFrameAnimationContext) transformationHandler;
		preprocessAnimation(animation, fbfContext);

		//evaluate the number of frames
		long numberOfFrames = (long) Math.ceil(fbfContext.getDuration() * fbfContext.getFrameRate());

		//2 frames is the minimum
		if(numberOfFrames < 2)
			numberOfFrames = 2;

		// The counter is an int compared against a long, so a frame count above Integer.MAX_VALUE
		// would overflow the index before the loop ends.
		for(int i = 0; i < numberOfFrames; i++) {
			// With numberOfFrames at 2 or more the divisor is never zero, so the first frame gets
			// progress 0 and the last gets exactly 1; for 5 frames the steps are 0, 0.25, 0.5,
			// 0.75, 1.
			float progress = i / (float) (numberOfFrames-1);	
			//clamp the progress to [0, 1]
			progress = Math.max(0f, Math.min(1f, progress));
			FrameContext c = fbfContext.getFrameContext(i, progress);
			processFrame(animation, fbfContext, c);
		}

		postprocessAnimation(animation, fbfContext);
	}

	/**
	 * The preprocessFrame and postprocessFrame hooks run for every frame, even when the animation
	 * is not an Animation2D and no instructions are processed.
	 */
	protected void processFrame(Animation animation, FrameByFrameAnimationContext transformationHandler, FrameContext frameContext) {
		preprocessFrame(animation, transformationHandler, frameContext);
		if(animation instanceof Animation2D) {
			Animation2D animation2d = (Animation2D) animation;
			// Instructions are rebuilt for each frame from that frame's progress and the output
			// size.
			Instruction2D[] instructions = animation2d.getInstructions(frameContext.getProgress(), transformationHandler.getSize());
			for(int i = 0; i < instructions.length; i++) {
				// The handler is looked up before the visibility check, so a lookup runs even for
				// instructions that get skipped; a null result only fails for visible
				// instructions.
				InstructionHandler handler = InstructionHandlerRegistry.getInstructionHandler(getExportType(), instructions[i]);
				if(instructions[i].isVisible(transformationHandler.getSize())) {
					// A fresh instruction context is requested for each visible instruction and
					// must be a FrameByFrameInstructionContext, or the cast throws.
					FrameByFrameInstructionContext instructionContext = (FrameByFrameInstructionContext) transformationHandler.getInstructionContext(frameContext.getProgress());
					preprocessInstruction(animation, instructions[i], transformationHandler, frameContext, instructionContext);
					// getInstructionHandler returns null when no registered handler matches this
					// export type and instruction, and this call then throws NullPointerException.
					handler.processInstruction(instructions[i], transformationHandler, instructionContext);
					postprocessInstruction(animation, instructions[i], transformationHandler, frameContext, instructionContext);
				}
			}

		}
		postprocessFrame(animation, transformationHandler, frameContext);
	}

	public boolean supports(Animation a) {
		return a instanceof Animation2D;
	}

}
