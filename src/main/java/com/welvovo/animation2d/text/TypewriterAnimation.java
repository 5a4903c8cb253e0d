/*
 * Shows a growing prefix of a fixed string as one black outline shape, with more characters as
 * progress rises from 0 to 1. Each call derives the prefix from progress alone and keeps no state
 * between calls.
 */
package com.welvovo.animation2d.text;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

/**
 * A television-style type sequence.
 */
public class TypewriterAnimation extends Animation2D {
    String text;
    Font font;

    public TypewriterAnimation(String text, Font font) {
        this.text = text;
        this.font = font;
    }

    boolean debugged = false;

    /**
     * Gets the instruction at a particular time position.
     *
     * @param progress Between 0.0 (before animation starts) and 1.0 (after animation
     *                 ends).
     * @return Instruction representing the animation at that moment.
     */
    @Override
    public Instruction2D[] getInstructions(float progress, Dimension targetSize) {
        int length = text.length();
        // With length + 1 steps, each character count gets an equal share of progress. For "abc",
        // progress 0.24 gives 0 characters, 0.5 gives 2, and 1.0 gives 4, which the next line caps
        // at 3.
        int lengthToDisplay = (int) ((length + 1) * progress);
        lengthToDisplay = Math.min(lengthToDisplay, length);
        String textToDisplay = text.substring(0, lengthToDisplay);
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        GlyphVector glyphs = font.createGlyphVector(frc, textToDisplay);
        LineMetrics lineMetrics = font.getLineMetrics(textToDisplay, frc);
        // Placing the baseline one line height down keeps the glyphs, which rise above the
        // baseline, below y = 0.
        Shape textShape = glyphs.getOutline(0, lineMetrics.getHeight());
        ShapeInstruction instruction = new ShapeInstruction(textShape, Color.black, null, 0);
        return new ShapeInstruction[]{instruction};
    }

    @Override
    public int getInputImageCount() {
        return 0;
    }

    @Override
    public String toString() {
        return "Typewriter " + text;
    }
}
