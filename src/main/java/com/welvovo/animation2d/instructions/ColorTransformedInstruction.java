package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Paints another instruction through a color transform: each channel c (0-255) becomes
 * c * multiply + add, for red, green, blue and alpha.
 */
public class ColorTransformedInstruction extends Instruction2D {

    private final Instruction2D delegate;
    /** four multipliers (red, green, blue, alpha) followed by four adders */
    private final float[] transform;

    public ColorTransformedInstruction(Instruction2D delegate, float[] transform) {
        if (transform == null || transform.length != 8) {
            throw new IllegalArgumentException("A color transform holds 4 multipliers and 4 adders");
        }
        this.delegate = delegate;
        // The array is cloned, so later changes to the caller's array leave this instruction
        // unchanged.
        this.transform = transform.clone();
    }

    public Instruction2D getDelegate() {
        return delegate;
    }

    public float getMultiplyRed() {
        return transform[0];
    }

    public float getMultiplyGreen() {
        return transform[1];
    }

    public float getMultiplyBlue() {
        return transform[2];
    }

    public float getMultiplyAlpha() {
        return transform[3];
    }

    public float getAddRed() {
        return transform[4];
    }

    public float getAddGreen() {
        return transform[5];
    }

    public float getAddBlue() {
        return transform[6];
    }

    public float getAddAlpha() {
        return transform[7];
    }

    public void paint(Graphics2D g, BufferedImage[] resources) {
        // An alpha-only transform leaves red, green and blue as they are and adds nothing to
        // alpha. It can be painted through an AlphaComposite, which avoids the offscreen buffer.
        // TranslucentInstruction always takes this path.
        boolean alphaOnly = transform[0] == 1f && transform[1] == 1f && transform[2] == 1f
                && transform[4] == 0f && transform[5] == 0f && transform[6] == 0f
                && transform[7] == 0f;
        if (alphaOnly) {
            if (transform[3] <= 0f) {
                return;
            }
            Graphics2D g2 = (Graphics2D)g.create();
            // AlphaComposite rejects alpha above 1, so the multiplier is capped at 1.
            g2.setComposite(multiply(g2.getComposite(), Math.min(1f, transform[3])));
            delegate.paint(g2, resources);
            g2.dispose();
            return;
        }
        // paint the delegate into a buffer covering the visible device area, change its colors
        // and then draw the buffer
        Rectangle area = g.getDeviceConfiguration().getBounds();
        // The clip is in user space, so it is mapped to device space before it is intersected with
        // the device bounds.
        Shape clip = g.getClip();
        if (clip != null) {
            area = area.intersection(g.getTransform().createTransformedShape(clip).getBounds());
        }
        // An empty area shows nothing, and a zero-sized BufferedImage would throw.
        if (area.isEmpty()) {
            return;
        }
        BufferedImage buffer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D bg = buffer.createGraphics();
        bg.setRenderingHints(g.getRenderingHints());
        // Translating first makes device point (area.x, area.y) land on buffer pixel (0, 0), then
        // the caller's transform is applied as usual.
        bg.translate(-area.x, -area.y);
        bg.transform(g.getTransform());
        delegate.paint(bg, resources);
        bg.dispose();
        // only the pixels the delegate painted change; the empty rest of the buffer stays empty
        int[] argb = ((DataBufferInt)buffer.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            if ((p >>> 24) == 0) {
                continue;
            }
            // TYPE_INT_ARGB stores unpremultiplied values, so each channel is transformed on its
            // own. Transform indices 0, 1, 2 and 3 are red, green, blue and alpha.
            argb[i] = channel(p >>> 24, 3) << 24 | channel((p >> 16) & 0xff, 0) << 16
                    | channel((p >> 8) & 0xff, 1) << 8 | channel(p & 0xff, 2);
        }
        Graphics2D g2 = (Graphics2D)g.create();
        // The buffer is already in device pixels, so it is drawn with the identity transform at
        // its device position.
        g2.setTransform(new AffineTransform());
        g2.drawImage(buffer, area.x, area.y, null);
        g2.dispose();
    }

    /**
     * A source-over composite whose alpha is the given one times that of the old composite, when
     * that is a source-over composite too.
     */
    private static Composite multiply(Composite old, float alpha) {
        // Any other old composite is replaced by plain source-over, not combined.
        if (old instanceof AlphaComposite
                && ((AlphaComposite)old).getRule() == AlphaComposite.SRC_OVER) {
            alpha *= ((AlphaComposite)old).getAlpha();
        }
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    }

    private int channel(int value, int index) {
        // Example: red 200 with multiply 0.5 and add 20 gives 120. Results are rounded and kept
        // within 0-255.
        int v = Math.round(value * transform[index] + transform[index + 4]);
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    public boolean isVisible(Dimension size) {
        // Alpha ends at 0 everywhere when neither the alpha multiplier nor the alpha adder is
        // positive.
        return (transform[3] > 0f || transform[7] > 0f) && delegate.isVisible(size);
    }

    public String toString() {
        return "Color transformed " + java.util.Arrays.toString(transform) + " (" + delegate + ")";
    }
}
