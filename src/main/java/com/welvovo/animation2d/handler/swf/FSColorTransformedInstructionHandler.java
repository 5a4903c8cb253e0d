/*
 * Composes an instruction's color transform with the one already active in the instruction context
 * and stores the result as the new current color transform. It then hands the wrapped instruction
 * to whichever registered handler supports it, so everything drawn by that inner instruction picks
 * up the combined color change.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSColorTransform;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ColorTransformedInstruction;

public class FSColorTransformedInstructionHandler extends FSInstructionHandler
{
    @Override
    public boolean supports(Instruction2D instruction)
    {
        return instruction instanceof ColorTransformedInstruction;
    }

    @Override
    public void processInstruction(Instruction2D instruction,
            AnimationContext aContext, InstructionContext context)
    {
        ColorTransformedInstruction colorTransformedInstruction = (ColorTransformedInstruction)instruction;
        FSInstructionContext fsContext = (FSInstructionContext)context;
        FSColorTransform originalTransform = fsContext.getCurrentColorTransform();
        
        // With no active color transform yet, a default-constructed FSColorTransform is the
        // starting point.
        if (originalTransform == null)
        {
            originalTransform = new FSColorTransform();
        }
        
        // The existing transform applies first and the instruction's second. Multiply terms are
        // multiplied, and each add term is the old add scaled by the instruction's multiply plus
        // the instruction's add. For example, old multiply 0.5 and add 10 with instruction
        // multiply 2 and add 5 gives multiply 1.0 and add 25, truncated to int.
        FSColorTransform newTransform = new FSColorTransform(
                originalTransform.getMultiplyRed() * colorTransformedInstruction.getMultiplyRed(),
                originalTransform.getMultiplyGreen() * colorTransformedInstruction.getMultiplyGreen(),
                originalTransform.getMultiplyBlue() * colorTransformedInstruction.getMultiplyBlue(),
                originalTransform.getMultiplyAlpha() * colorTransformedInstruction.getMultiplyAlpha(),
                (int)(originalTransform.getAddRed() * colorTransformedInstruction.getMultiplyRed() + colorTransformedInstruction.getAddRed()),
                (int)(originalTransform.getAddGreen() * colorTransformedInstruction.getMultiplyGreen() + colorTransformedInstruction.getAddGreen()), 
                (int)(originalTransform.getAddBlue() * colorTransformedInstruction.getMultiplyBlue() + colorTransformedInstruction.getAddBlue()),
                (int)(originalTransform.getAddAlpha() * colorTransformedInstruction.getMultiplyAlpha() + colorTransformedInstruction.getAddAlpha()));
        
        fsContext.setCurrentColorTransform(newTransform);
        
        delegate(colorTransformedInstruction.getDelegate(), aContext, fsContext);
    }
}
