package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.BasicStroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

/**
 * A thick pen scribbles the new image onto the frame in a zigzag from top to bottom; when twice is
 * set, it scribbles down in wide strokes and back up again to fill the gaps.
 */
public class ScribbleTransition2D extends Transition2D {

    private static final int LINES = 8;

    private final boolean twice;

    public ScribbleTransition2D() {
        this(false);
    }

    public ScribbleTransition2D(boolean twice) {
        this.twice = twice;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        double w = size.width, h = size.height;
        ArrayList points = new ArrayList();
        double pitch;
        if (twice) {
            // down on the even lines, back up on the odd ones
            pitch = h / (LINES - 1);
            for (int i = 0; i < LINES; i += 2) {
                zig(points, i * pitch, w, i / 2);
            }
            // For an odd LINES the last line is even and already drawn going down, so the way up
            // starts one lower. For 8 it is 7, 5, 3, 1.
            for (int i = LINES - 1 - (LINES % 2 == 0 ? 0 : 1); i >= 1; i -= 2) {
                zig(points, i * pitch, w, i / 2);
            }
        } else {
            pitch = h / (LINES - 1);
            for (int i = 0; i < LINES; i++) {
                zig(points, i * pitch, w, i);
            }
        }
        // lengths[i] is the path length from the first point to point i; lengths[0] is 0.
        double[] lengths = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            double[] a = (double[])points.get(i - 1), b = (double[])points.get(i);
            lengths[i] = lengths[i - 1] + Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        double drawn = lengths[lengths.length - 1] * progress;
        GeneralPath pen = new GeneralPath();
        double[] first = (double[])points.get(0);
        pen.moveTo((float)first[0], (float)first[1]);
        // Stops at the first segment starting past drawn; only the last segment taken is cut
        // short.
        for (int i = 1; i < points.size() && lengths[i - 1] < drawn; i++) {
            double[] a = (double[])points.get(i - 1), b = (double[])points.get(i);
            // The floor on the divisor keeps a zero-length segment, as with a zero width, from
            // dividing by zero.
            double f = Math.min(1, (drawn - lengths[i - 1]) / Math.max(1e-9, lengths[i] - lengths[i - 1]));
            pen.lineTo((float)(a[0] + (b[0] - a[0]) * f), (float)(a[1] + (b[1] - a[1]) * f));
        }
        // lines pitch apart, drawn with a pen this wide, leave no gaps
        BasicStroke stroke = new BasicStroke((float)(pitch * (twice ? 1.2 : 1.3)),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // At progress 0 the pen only has a moveTo, which strokes to an empty shape.
        return reveal(progress, stroke.createStrokedShape(pen));
    }

    /**
     * Adds a stroke across the frame at the height y, left to right on even strokes.
     */
    private static void zig(ArrayList points, double y, double w, int stroke) {
        // Strokes overshoot each side by 10% so the round ends fall outside the frame and the
        // edges are covered.
        double margin = w * 0.1;
        boolean leftToRight = stroke % 2 == 0;
        points.add(new double[] {leftToRight ? -margin : w + margin, y});
        points.add(new double[] {leftToRight ? w + margin : -margin, y});
    }

    public String toString() {
        return "Scribble " + (twice ? "twice" : "once");
    }
}
