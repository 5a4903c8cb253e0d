package com.welvovo.animation2d.handler;

/**
 * The instruction context.
 *
 */
public interface InstructionContext {
}
