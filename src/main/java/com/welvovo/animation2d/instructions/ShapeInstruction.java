/*
 * Paints a shape with antialiasing, filling it first and then stroking it with a BasicStroke of
 * the given width. The drawing happens on a copy of the graphics that is disposed afterwards, so
 * the caller's color, stroke and hints stay as they were.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Fills and/or strokes a shape in frame coordinates; a null color skips that part.
 */
public class ShapeInstruction extends Instruction2D {

    public final Shape shape;
    public final Color fillColor;
    public final Color strokeColor;
    public final float strokeWidth;

    public ShapeInstruction(Shape shape, Color fillColor, Color strokeColor, float strokeWidth) {
        this.shape = shape;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    public void paint(Graphics2D g, BufferedImage[] resources) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fill(shape);
        }
        // The outline is drawn only when there is a color and a positive width, so a width of 0
        // draws nothing even with a stroke color; getOutline makes the same test.
        if (strokeColor != null && strokeWidth > 0) {
            g2.setColor(strokeColor);
            g2.setStroke(new BasicStroke(strokeWidth));
            g2.draw(shape);
        }
        g2.dispose();
    }

    /**
     * The painted area, the stroke included.
     */
    Shape getOutline() {
        // With a stroke, the outline is the union of the stroked shape's bounds and the shape's
        // bounds, because the stroke reaches half its width past the edge. A 10x10 square at the
        // origin with width 4 gives the box from -2 to 12 on each axis.
        if (strokeColor != null && strokeWidth > 0) {
            return new BasicStroke(strokeWidth).createStrokedShape(shape).getBounds2D()
                    .createUnion(shape.getBounds2D());
        }
        // Without a stroke the exact shape is returned, not just its bounds.
        return shape;
    }

    public boolean isVisible(Dimension size) {
        return isShapeVisible(size, getOutline());
    }

    public String toString() {
        return "Shape " + shape.getBounds2D() + " fill " + fillColor + " stroke " + strokeColor;
    }
}
