package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints another instruction with its opacity scaled, from 0 (invisible) to 1 (unchanged).
 */
public class TranslucentInstruction extends Instruction2D {

    private final float opacity;
    private final Instruction2D delegate;

    public TranslucentInstruction(float opacity, Instruction2D delegate) {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
        this.delegate = delegate;
    }

    public Instruction2D getDelegate() {
        return delegate;
    }

    public float getOpacity() {
        return opacity;
    }

    public void paint(Graphics2D g, BufferedImage[] resources) {
        if (opacity <= 0f) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setComposite(multiply(g2.getComposite(), opacity));
        delegate.paint(g2, resources);
        g2.dispose();
    }

    /**
     * A source-over composite whose alpha is the given one times that of the old composite, when
     * that is a source-over composite too.
     */
    static Composite multiply(Composite old, float alpha) {
        if (old instanceof AlphaComposite
                && ((AlphaComposite)old).getRule() == AlphaComposite.SRC_OVER) {
            alpha *= ((AlphaComposite)old).getAlpha();
        }
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    }

    public boolean isVisible(Dimension size) {
        return opacity > 0f && delegate.isVisible(size);
    }

    public String toString() {
        return "Translucent " + opacity + " (" + delegate + ")";
    }
}
