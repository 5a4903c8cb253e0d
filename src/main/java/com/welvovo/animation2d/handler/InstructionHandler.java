package com.welvovo.animation2d.handler;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;

/**
 * Any class that handles the Stencil instructions.
 */
public interface InstructionHandler {
	
	/**
	 * Gets the type of output.
	 * 
	 * @return the type exported by this instruction
	 */
	public String getExportType();
	
	/**
	 * Process the instruction
	 * @param instruction The instruction to process
	 * @param context The context of the animation
	 * @param instructionContext The context of the instruction
	 */
	public void processInstruction(Instruction2D instruction, AnimationContext context, InstructionContext instructionContext);
	
	/**
	 * Does this handler support this instruction?
	 * @param instruction The instruction to check
	 * 
	 * @return true if supported
	 */
	public boolean supports(Instruction2D instruction);
}
