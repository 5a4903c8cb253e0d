/*
 * Builds one path of squares over a grid of cells, each a tenth of the frame's longer side, and
 * passes it to reveal with the progress. Each cell's start time comes from a Random with a fixed
 * seed, drawn in the same cell order on every call, so a cell keeps its timing from frame to
 * frame.
 */
package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Random;

/**
 * The new image shows up in a grid of squares that appear at random times, each spinning a quarter
 * turn as it grows to fill its cell.
 */
public class SquaresTransition2D extends Transition2D {

    private static final int SQUARES_ACROSS = 10;

    public SquaresTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        double cell = Math.max(1, Math.max(size.width, size.height) / (double)SQUARES_ACROSS);
        Random random = new Random(SQUARES_ACROSS);
        GeneralPath squares = new GeneralPath();
        for (double y = 0; y < size.height; y += cell) {
            for (double x = 0; x < size.width; x += cell) {
                // The draw comes before the skip, so every cell uses up one value on each call and
                // later cells keep their times.
                float start = random.nextFloat() * 0.5f;
                float f = clamp((progress - start) / 0.5f);
                if (f <= 0) {
                    continue;
                }
                double side = cell * f;
                // With start 0.2 at progress 0.45, f is 0.5, giving a half-size square turned 45
                // degrees about its cell's center.
                AffineTransform t = AffineTransform.getRotateInstance((1 - f) * Math.PI / 2,
                        x + cell / 2, y + cell / 2);
                Shape square = t.createTransformedShape(new Rectangle2D.Double(
                        x + (cell - side) / 2, y + (cell - side) / 2, side, side));
                squares.append(square, false);
            }
        }
        return reveal(progress, squares);
    }
}
