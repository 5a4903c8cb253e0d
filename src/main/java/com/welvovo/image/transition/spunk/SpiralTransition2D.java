package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The new image is uncovered along a spiral: plain winds a round spiral out from the center;
 * sprawl winds a square spiral in from the edges to the center.
 */
public class SpiralTransition2D extends Transition2D {

    private static final int TURNS = 6;

    private final boolean sprawl;

    public SpiralTransition2D() {
        this(false);
    }

    public SpiralTransition2D(boolean sprawl) {
        this.sprawl = sprawl;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // Any false value gives the round spiral.
        Shape area = sprawl ? squareSpiral(progress, size) : roundSpiral(progress, size);
        return reveal(progress, area);
    }

    /**
     * A thick line along r = a * angle, drawn up to the progress, with turns a band apart.
     */
    private static Shape roundSpiral(float progress, Dimension size) {
        double cx = size.width / 2.0, cy = size.height / 2.0;
        // After TURNS turns the radius is two pixels past the half-diagonal.
        double band = (halfDiagonal(size) + 2) / TURNS;
        // a makes the radius grow one band per turn. At progress 1 the angle is 6.5 turns, so the
        // radius reaches 6.5 bands, past the corners.
        double a = band / (2 * Math.PI), end = 2 * Math.PI * (TURNS + 0.5) * progress;
        GeneralPath path = new GeneralPath();
        path.moveTo((float)cx, (float)cy);
        for (double t = 0.05; t < end; t += 0.05) {
            path.lineTo((float)(cx + a * t * Math.cos(t)), (float)(cy + a * t * Math.sin(t)));
        }
        // Ends exactly at end so the spiral's tip moves smoothly between the 0.05-radian steps.
        path.lineTo((float)(cx + a * end * Math.cos(end)), (float)(cy + a * end * Math.sin(end)));
        // 1.15 bands wide so neighbouring turns overlap and leave no gaps.
        return new BasicStroke((float)(band * 1.15), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(path);
    }

    /**
     * Bands along the edges, going clockwise and inward ring after ring, filled up to the
     * progress.
     */
    private static Shape squareSpiral(float progress, Dimension size) {
        // TURNS rings of this depth reach the middle of the shorter side.
        double band = Math.min(size.width, size.height) / (2.0 * TURNS);
        // the bands, each as x, y, width, height and the side it grows from
        ArrayList bands = new ArrayList();
        double total = 0;
        for (int ring = 0; ring < TURNS; ring++) {
            double x = ring * band, y = ring * band;
            double w = size.width - 2 * ring * band, h = size.height - 2 * ring * band;
            if (w <= 0 || h <= 0) {
                break;
            }
            // The four bands of a ring don't overlap. Example, 120x120 with band 10 at ring 0: top
            // 120x10, right 10x110, bottom 110x10, left 10x100.
            double[][] ringBands = {{x, y, w, band, 0}, {x + w - band, y + band, band, h - band, 1},
                    {x, y + h - band, w - band, band, 2}, {x, y + band, band, h - 2 * band, 3}};
            for (int i = 0; i < 4; i++) {
                double[] b = ringBands[i];
                // Empty bands are skipped, such as the left band of a 20x20 innermost ring.
                if (b[2] > 0 && b[3] > 0) {
                    bands.add(b);
                    // A band's length is along its growth: width for top and bottom (even sides),
                    // height for right and left.
                    total += b[4] % 2 == 0 ? b[2] : b[3];
                }
            }
        }
        double left = total * progress;
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < bands.size() && left > 0; i++) {
            double[] b = (double[])bands.get(i);
            double length = b[4] % 2 == 0 ? b[2] : b[3];
            double f = Math.min(1, left / length);
            // left goes to zero or below after the band it ends in, which ends the loop.
            left -= length;
            Rectangle2D r;
            switch ((int)b[4]) {
                case 0: // top band, left to right
                    r = new Rectangle2D.Double(b[0], b[1], b[2] * f, b[3]);
                    break;
                case 1: // right band, downward
                    r = new Rectangle2D.Double(b[0], b[1], b[2], b[3] * f);
                    break;
                case 2: // bottom band, right to left
                    // The bottom band grows from its right end, so it is anchored there.
                    r = new Rectangle2D.Double(b[0] + b[2] * (1 - f), b[1], b[2] * f, b[3]);
                    break;
                default: // left band, upward
                    r = new Rectangle2D.Double(b[0], b[1] + b[3] * (1 - f), b[2], b[3] * f);
                    break;
            }
            path.append(r, false);
        }
        return path;
    }

    public String toString() {
        return "Spiral " + (sprawl ? "sprawl" : "plain");
    }
}
