/*
 * Sets the instruction's image offset on the animation context, delegates the wrapped instruction
 * to its registered handler, and then sets the offset back to zero.
 */
package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ImageOffsetInstruction;

public class FSImageOffsetInstructionHandler extends FSInstructionHandler
{
    @Override
    public boolean supports(Instruction2D instruction)
    {
        return instruction instanceof ImageOffsetInstruction;
    }

    @Override
    public void processInstruction(Instruction2D instruction,
            AnimationContext aContext,
            InstructionContext context)
    {
        FSInstructionContext fsContext = (FSInstructionContext)context;
        FSAnimationContext fsaContext = (FSAnimationContext)aContext;
        ImageOffsetInstruction imageOffsetInstruction = (ImageOffsetInstruction)instruction;
        // The offset must be set before delegating, since the wrapped instruction's handler runs
        // inside this call and sees whatever offset the context holds at that moment.
        fsaContext.setImageOffset(imageOffsetInstruction.getOffset());
        delegate(imageOffsetInstruction.getDelegate(), aContext, fsContext);

        // reset image offset so it's not affecting others
        fsaContext.setImageOffset(0);
    }
}
