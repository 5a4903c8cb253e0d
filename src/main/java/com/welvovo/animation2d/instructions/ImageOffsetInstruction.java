/*
 * Wraps another instruction so that it reads the input images starting at a fixed offset. Painting
 * passes the delegate a shortened copy of the image array, while visibility, and the outline that
 * Outlines uses, come straight from the delegate.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints another instruction with its image indices shifted by an offset, so image 0 of the
 * delegate is input image offset.
 */
public class ImageOffsetInstruction extends Instruction2D {

    private final Instruction2D delegate;
    private final int offset;

    public ImageOffsetInstruction(Instruction2D delegate, int offset) {
        this.delegate = delegate;
        this.offset = offset;
    }

    public Instruction2D getDelegate() {
        return delegate;
    }

    public int getOffset() {
        return offset;
    }

    public void paint(Graphics2D g, BufferedImage[] resources) {
        // The delegate gets the images from offset onward: with 5 images and offset 2 it sees
        // images 2, 3 and 4 as 0, 1 and 2, and an offset at or past the end gives it an empty
        // array.
        BufferedImage[] shifted = new BufferedImage[Math.max(0, resources.length - offset)];
        System.arraycopy(resources, offset, shifted, 0, shifted.length);
        delegate.paint(g, shifted);
    }

    public boolean isVisible(Dimension size) {
        return delegate.isVisible(size);
    }

    public String toString() {
        return "Offset " + offset + " (" + delegate + ")";
    }
}
