/*
 * Applies an instruction's affine transform on top of the context's current transform while its
 * wrapped instruction is delegated, then puts the earlier transform back.
 */
package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.TransformedInstruction;

import java.awt.geom.AffineTransform;

public class FSTransformedInstructionHandler extends FSInstructionHandler
{
    @Override
    public boolean supports(Instruction2D instruction)
    {
        return instruction instanceof TransformedInstruction;
    }

    @Override
    public void processInstruction(Instruction2D instruction,
            AnimationContext aContext,
            InstructionContext context)
    {
        TransformedInstruction transformedInstruction = (TransformedInstruction)instruction;
        FSInstructionContext fsContext = (FSInstructionContext)context;
        FSAnimationContext fsaContext = (FSAnimationContext)aContext;

        AffineTransform oldTransform = fsContext.getCurrentTransform();
        AffineTransform newTransform = transformedInstruction.getTransform();

        // With no earlier transform, the instruction's own is used as is; with no instruction
        // transform, the earlier one carries on unchanged.
        if (oldTransform != null)
        {
            if (newTransform != null)
            {
                // preConcatenate modifies the object returned by getTransform in place, so that
                // the earlier, outer transform applies after it. For example, an inner translate
                // of (5, 0) under an outer scale of 2 maps the origin to (10, 0).
                newTransform.preConcatenate(oldTransform);
            }
            else
            {
                newTransform = oldTransform;
            }
        }

        // The new transform applies during delegation and the previous one is restored afterwards.
        fsContext.setCurrentTransform(newTransform);

        delegate(transformedInstruction.getDelegate(), aContext, fsContext);
        fsContext.setCurrentTransform(oldTransform);
    }
}
