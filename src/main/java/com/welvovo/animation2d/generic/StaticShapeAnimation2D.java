/*
 * Draws one fixed shape with a given fill colour, stroke colour and stroke width, whatever the
 * time and frame size, and needs no input images.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;

public class StaticShapeAnimation2D extends Animation2D {
    Shape shape;
    Color fillColor;
    Color strokeColor;
    float strokeWidth;
    
    public StaticShapeAnimation2D(Shape shape, Color fillColor,
        Color strokeColor, float strokeWidth) {
        this.shape = shape;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }
    
    /**
     * A new instruction is built on every call, but each one shares the same shape and colour
     * objects.
     */
    public Instruction2D[] getInstructions(float time, Dimension size) {
        ShapeInstruction instruction = new ShapeInstruction(
            shape, fillColor, strokeColor, strokeWidth);
        return new ShapeInstruction[] { instruction };
    }

    public String toString() {
        return "Shape";
    }
    
    public int getInputImageCount() {
        return 0;
    }
}
