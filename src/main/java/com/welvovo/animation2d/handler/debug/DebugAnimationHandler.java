/*
 * Prints a text trace of a 2D animation instead of drawing it. processAnimation samples progress
 * at fixed steps, asks the animation for its instructions at each step, and passes each
 * instruction to a handler from InstructionHandlerRegistry. The static block registers
 * GeneralInstructionHandler, which prints a step count and the instruction.
 * GeneralAnimationContext supplies fixed sizes and resource counts so that main can run a
 * transition without real images.
 */
package com.welvovo.animation2d.handler.debug;

import com.welvovo.animation.Animation;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation.handler.AnimationHandler;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.Animation2DContext;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.handler.InstructionHandler;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;
import com.welvovo.image.transition.vanilla.DropTransition2D;

import java.awt.Dimension;

/**
 * Converts the stencil instruction to simple text for debugging (or if you like the starwars scroll?)
 *  
 */
public class DebugAnimationHandler implements AnimationHandler {
	public static class GeneralAnimationContext implements Animation2DContext {
		public Object getImageResource(int i) {
			// The resource is just the index boxed as an Integer.
			return new Integer(i);
		}
		public int getImageResourceCount() {
			return 100;
		}
		public Dimension getImageSize(int i) {
			return new Dimension(100,100);
		}
		public InstructionContext getInstructionContext(float progress) {
			// A new context is returned on every call, so the step counter restarts at zero for
			// each progress value.
			return new GeneralInstructionContext();
		}
		public Dimension getSize() {
			return new Dimension(244,192);
		}
	}
	public static class GeneralInstructionContext implements InstructionContext {
		/**
		 * Counts the instructions processed within one progress value; the first printed step is
		 * 1, since the count is incremented before processing.
		 */
		int step;
	}
	
	public static class GeneralInstructionHandler implements InstructionHandler {	
		public String getExportType() {
			return "IMG";
		}	
		public void processInstruction(Instruction2D instruction, AnimationContext handler, InstructionContext instructionContext) {
			System.out.println(""+((GeneralInstructionContext)instructionContext).step+" "+instruction);
		}
		public boolean supports(Instruction2D instruction){
			return true;
		}
	}
	
	static {
		//register the debug instruction handler
		InstructionHandlerRegistry.addInstructionHandler(new GeneralInstructionHandler());
	}
	

	
	public String getExportType() {
		return "IMG";
	}
	
	public void processAnimation(Animation animation, AnimationContext transformationHandler) {
		Animation2D s = (Animation2D)animation;
		Animation2DContext s2dc = (Animation2DContext) transformationHandler;
		// Samples 11 evenly spaced progress values; for example, i=3 gives 3/10f = 0.3, and i=10
		// gives exactly 1.0.
		for(int i=0;i<(10+1);i++){
			float progor = i/(float)10;
			System.out.println(progor); 


			Instruction2D[] instr = s.getInstructions(progor,transformationHandler.getSize());
	 
			GeneralInstructionContext instructionContext = (GeneralInstructionContext) s2dc.getInstructionContext(progor);
			
			for (int j=0;j<instr.length;j++) {
				// Returns the first registered "IMG" handler whose supports method accepts this
				// instruction.
				InstructionHandler handler = InstructionHandlerRegistry.getInstructionHandler("IMG",instr[j]); 
				instructionContext.step++;
				handler.processInstruction(instr[j], transformationHandler, instructionContext);
			}
			System.out.println("");
		}
	
	}
	public boolean supports(Animation a) {
		return a instanceof Animation2D;
	}
	
	//test
	public static void main(String[] args) {
		DropTransition2D m = new DropTransition2D();
		
		DebugAnimationHandler h = new DebugAnimationHandler();
		
		// Prints each progress value, then one numbered line per instruction, then a blank line.
		h.processAnimation(m, new GeneralAnimationContext());
		
	}
	

}
