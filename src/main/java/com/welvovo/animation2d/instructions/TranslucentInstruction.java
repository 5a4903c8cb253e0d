package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

/**
 * Paints another instruction with its opacity scaled, from 0 (invisible) to 1 (unchanged): a
 * color transform that only multiplies alpha, so the exporters handle it as one.
 */
public class TranslucentInstruction extends ColorTransformedInstruction {

    public TranslucentInstruction(float opacity, Instruction2D delegate) {
        // Opacity is clamped to 0-1. With color multipliers 1 and all adders 0, paint takes the
        // composite path.
        super(delegate, new float[] {1f, 1f, 1f, Math.max(0f, Math.min(1f, opacity)), 0f, 0f, 0f, 0f});
    }

    public float getOpacity() {
        return getMultiplyAlpha();
    }

    public String toString() {
        return "Translucent " + getOpacity() + " (" + getDelegate() + ")";
    }
}
