package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.Shape;

/**
 * Works out which part of the frame an instruction paints, for the visibility tests of the
 * instructions that wrap others.
 */
class Outlines {

    /**
     * The area the instruction paints in frame coordinates, or null when it can't be known
     * without the images.
     */
    static Shape of(Instruction2D instruction) {
        if (instruction instanceof ImageInstruction) {
            return ((ImageInstruction)instruction).getOutline();
        } else if (instruction instanceof ShapeInstruction) {
            return ((ShapeInstruction)instruction).getOutline();
        } else if (instruction instanceof TransformedInstruction) {
            TransformedInstruction t = (TransformedInstruction)instruction;
            Shape s = of(t.getDelegate());
            // A null transform counts as the identity, as in TransformedInstruction.paint.
            return s == null || t.getTransform() == null ? s
                    : t.getTransform().createTransformedShape(s);
        } else if (instruction instanceof ColorTransformedInstruction) {
            // Changing colors moves no pixels, so the area is the delegate's.
            return of(((ColorTransformedInstruction)instruction).getDelegate());
        } else if (instruction instanceof ImageOffsetInstruction) {
            return of(((ImageOffsetInstruction)instruction).getDelegate());
        }
        // Other instruction types have no known area, so they count as visible.
        return null;
    }

    /**
     * Whether the instruction paints inside a frame of the given size; an instruction whose area
     * is unknown counts as visible.
     */
    static boolean isVisible(Instruction2D instruction, Dimension size) {
        Shape s = of(instruction);
        return s == null || Instruction2D.isShapeVisible(size, s);
    }
}
