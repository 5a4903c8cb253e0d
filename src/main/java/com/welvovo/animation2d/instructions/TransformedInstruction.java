/*
 * Paints a delegate instruction with an extra transform added to a copy of the graphics, so the
 * delegate's own coordinates are mapped through it into the frame. A null transform paints the
 * delegate unchanged.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Paints another instruction through a transform applied after the instruction's own
 * coordinates.
 */
public class TransformedInstruction extends Instruction2D {

    private final Instruction2D delegate;
    private final AffineTransform transform;

    public TransformedInstruction(Instruction2D delegate, AffineTransform transform) {
        this.delegate = delegate;
        this.transform = transform;
    }

    public Instruction2D getDelegate() {
        return delegate;
    }

    public AffineTransform getTransform() {
        return transform;
    }

    public void paint(Graphics2D g, BufferedImage[] resources) {
        Graphics2D g2 = (Graphics2D)g.create();
        if (transform != null) {
            g2.transform(transform);
        }
        delegate.paint(g2, resources);
        g2.dispose();
    }

    public boolean isVisible(Dimension size) {
        // Outlines maps the delegate's known outline through the transform to test it against the
        // frame. A delegate whose area is unknown makes this instruction count as visible.
        return Outlines.isVisible(this, size);
    }

    public String toString() {
        return "Transformed " + transform + " (" + delegate + ")";
    }
}
