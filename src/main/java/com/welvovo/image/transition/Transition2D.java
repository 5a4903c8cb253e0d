package com.welvovo.image.transition;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A transition between two images: the instructions for a progress from 0 to 1 draw the frame
 * that leads from image 0 (shown whole at 0) to image 1 (shown whole at 1). Both images are
 * expected to have the frame's size.
 */
public abstract class Transition2D extends Animation2D {

    // directions and options that the transitions take
    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    public static final int UP = 3;
    public static final int DOWN = 4;
    public static final int COUNTER_CLOCKWISE = 5;
    public static final int CLOCKWISE = 6;
    public static final int IN = 7;
    public static final int OUT = 8;
    public static final int HORIZONTAL = 9;
    public static final int VERTICAL = 10;
    public static final int TOP_LEFT = 14;
    public static final int TOP_RIGHT = 15;
    public static final int BOTTOM_LEFT = 16;
    public static final int BOTTOM_RIGHT = 17;

    /**
     * A transition draws from the old image (0) and the new image (1).
     */
    public int getInputImageCount() {
        return 2;
    }

    public String toString() {
        String name = getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        // A class named XTransition2D prints as X, since 12 is the length of "Transition2D". Other
        // names print unchanged.
        return name.endsWith("Transition2D") ? name.substring(0, name.length() - 12) : name;
    }

    /**
     * The whole of an image at the frame's origin.
     */
    protected static ImageInstruction image(int index) {
        return new ImageInstruction(index);
    }

    /**
     * The instructions for the ends of the transition (image 0 at 0 and before, image 1 at 1 and
     * after), or null for a progress in between.
     */
    protected static Instruction2D[] ends(float progress) {
        // Progress outside 0-1 shows one whole image. NaN passes both tests and returns null, so
        // callers draw a mid-transition frame.
        if (progress <= 0f) {
            return new Instruction2D[] {image(0)};
        } else if (progress >= 1f) {
            return new Instruction2D[] {image(1)};
        }
        return null;
    }

    /**
     * The old image with the part of the new image inside the area on top.
     */
    protected static Instruction2D[] reveal(float progress, Shape newImageArea) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // Image 1 is clipped in frame coordinates and drawn over image 0, so only the area shows
        // the new image.
        return new Instruction2D[] {image(0), new ImageInstruction(1, null, newImageArea)};
    }

    /**
     * The new image with the part of the old image inside the area on top.
     */
    protected static Instruction2D[] conceal(float progress, Shape oldImageArea) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        return new Instruction2D[] {image(1), new ImageInstruction(0, null, oldImageArea)};
    }

    /**
     * An image drawn through a transform, clipped in its own coordinates to the frame or to the
     * given area.
     */
    protected static ImageInstruction moved(int index, AffineTransform t, Shape untransformedArea,
            Dimension size) {
        // By default the clip is the frame rectangle in image coordinates, so nothing beyond the
        // frame's size is drawn.
        return new ImageInstruction(index, t, null, untransformedArea == null
                ? new Rectangle2D.Double(0, 0, size.width, size.height) : untransformedArea);
    }

    /**
     * A black frame, for transitions that leave part of the frame uncovered.
     */
    protected static ShapeInstruction background(Dimension size) {
        return new ShapeInstruction(new Rectangle2D.Double(0, 0, size.width, size.height),
                Color.black, null, 0);
    }

    protected static float clamp(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    /**
     * Eases in and out: 0 at 0, 1 at 1, slow at both ends.
     */
    protected static float ease(float f) {
        // Example: ease(0.25) is about 0.146, ease(0.5) is 0.5 and ease(0.75) is about 0.854.
        // Input is clamped to 0-1 first.
        return (float)(0.5 - 0.5 * Math.cos(Math.PI * clamp(f)));
    }

    protected static Shape circle(double cx, double cy, double r) {
        return new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
    }

    /**
     * A star with the given number of points, one pointing up.
     */
    protected static GeneralPath star(double cx, double cy, double outer, double inner, int points) {
        GeneralPath p = new GeneralPath();
        for (int i = 0; i < 2 * points; i++) {
            double r = i % 2 == 0 ? outer : inner;
            // Screen y grows downward, so -PI/2 points up. Vertices alternate outer and inner
            // radius PI/points apart; 5 points give 10 vertices 36 degrees apart.
            double a = -Math.PI / 2 + i * Math.PI / points;
            float x = (float)(cx + r * Math.cos(a)), y = (float)(cy + r * Math.sin(a));
            if (i == 0) {
                p.moveTo(x, y);
            } else {
                p.lineTo(x, y);
            }
        }
        p.closePath();
        return p;
    }

    /**
     * Half the diagonal of the frame: a centered shape that reaches this far covers it.
     */
    protected static double halfDiagonal(Dimension size) {
        // Multiplying as doubles keeps large sizes from overflowing int.
        return Math.sqrt(size.width * (double)size.width + size.height * (double)size.height) / 2;
    }

    protected static Instruction2D[] toArray(List instructions) {
        return (Instruction2D[])instructions.toArray(new Instruction2D[instructions.size()]);
    }
}
