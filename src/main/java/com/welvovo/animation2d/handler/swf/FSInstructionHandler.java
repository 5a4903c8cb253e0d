/*
 * Base class for the SWF instruction handlers, fixing their export type to the SWF key.
 */
package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.handler.InstructionHandler;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;

/**
 * Base class of the instruction handlers for Flagstone exported Flash.
 */
public abstract class FSInstructionHandler implements InstructionHandler
{
    public String getExportType()
    {
        return FSExportType.KEY;
    }
    
    /**
     * Wrapper handlers pass their inner instruction here. It is dispatched, with the same
     * contexts, to whichever SWF handler the registry returns for it.
     */
    protected void delegate(Instruction2D instruction, AnimationContext ac, InstructionContext context)
    {
        InstructionHandler handler = InstructionHandlerRegistry.getInstructionHandler(FSExportType.KEY, instruction);
        handler.processInstruction(instruction, ac, context);
    }
}
