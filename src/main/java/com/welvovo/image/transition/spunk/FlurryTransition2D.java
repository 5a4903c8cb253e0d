package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Random;

/**
 * A flurry of tiles: OUT breaks the old image into tiles that whirl away in all directions,
 * spinning and shrinking, over the new image; IN whirls the tiles of the new image in over the
 * old one until they settle into place.
 */
public class FlurryTransition2D extends Transition2D {

    private static final int TILES_ACROSS = 8;

    private final int type;

    public FlurryTransition2D() {
        this(OUT);
    }

    public FlurryTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        boolean in = type == IN;
        ArrayList list = new ArrayList();
        // The image underneath is the one being uncovered for OUT (new) and covered for IN (old).
        list.add(image(in ? 0 : 1));
        double tw = size.width / (double)TILES_ACROSS, th = size.height / (double)TILES_ACROSS;
        // 2.5 half-diagonals carries a tile well outside the frame before it has shrunk away.
        double reach = halfDiagonal(size) * 2.5;
        // The fixed seed keeps each tile's direction, spin and start the same on every frame.
        Random random = new Random(TILES_ACROSS);
        for (int row = 0; row < TILES_ACROSS; row++) {
            for (int col = 0; col < TILES_ACROSS; col++) {
                double angle = random.nextDouble() * 2 * Math.PI;
                // Up to a full turn either way.
                double spin = (random.nextDouble() - 0.5) * 4 * Math.PI;
                float start = random.nextFloat() * 0.4f;
                // how far the tile is from its place: 0 in place, 1 gone
                float f = clamp((progress - start) / 0.6f);
                if (in) {
                    f = 1 - f;
                }
                // All three random draws come before this skip, so dropping a tile never shifts
                // the values of later tiles.
                if (f >= 1) {
                    continue;
                }
                double cx = (col + 0.5) * tw, cy = (row + 0.5) * th;
                // Read from the last call up: move the tile centre to the origin, shrink, spin,
                // then carry it out along angle by reach * f.
                AffineTransform t = AffineTransform.getTranslateInstance(
                        cx + Math.cos(angle) * reach * f, cy + Math.sin(angle) * reach * f);
                t.rotate(spin * f);
                t.scale(1 - f, 1 - f);
                t.translate(-cx, -cy);
                list.add(moved(in ? 1 : 0, t, new Rectangle2D.Double(col * tw, row * th, tw, th), size));
            }
        }
        return toArray(list);
    }

    public String toString() {
        return "Flurry " + (type == IN ? "in" : "out");
    }
}
