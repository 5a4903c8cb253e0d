package com.welvovo.animation2d.handler.fbf;

import com.welvovo.animation2d.handler.InstructionContext;

/**
 * The generic instruction context for the frame by frame handlers.
 *
 */

public interface FrameByFrameInstructionContext extends InstructionContext {
}
