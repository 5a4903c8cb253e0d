/*
 * Draws input image 0 into a rectangle given as fractions of the frame, using one image
 * instruction whose transform maps the whole frame onto that rectangle. Time is ignored, and the
 * default rectangle covers the full frame.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class StaticImageAnimation2D extends Animation2D {
    Rectangle2D rectangle = null;
    
    public StaticImageAnimation2D(Rectangle2D startRect) {
        rectangle = startRect;
    }
    
    public StaticImageAnimation2D() {
        this(new Rectangle2D.Double(0, 0, 1, 1));
    }
    
    /**
     * Multiplies x and width by the frame width and y and height by the frame height; on a 200 by
     * 100 frame the fraction (0.5, 0, 0.5, 1) becomes (100, 0, 100, 100).
     */
    protected Rectangle2D adjustRectangle(Dimension size, Rectangle2D percentRectangle) {
        double x = percentRectangle.getX() * size.width;
        double y = percentRectangle.getY() * size.height;
        double width = percentRectangle.getWidth() * size.width;
        double height = percentRectangle.getHeight() * size.height;
    
        return new Rectangle2D.Double(x, y, width, height);
    }
    
    public Instruction2D[] getInstructions(float time, Dimension size) {
        Rectangle2D insetRectangle = adjustRectangle(size, rectangle);
        
        Rectangle2D originalRectangle = new Rectangle2D.Double(0, 0, 
                            size.getWidth(), size.getHeight());

        AffineTransform transform = TransformUtils.createAffineTransform(
                originalRectangle, insetRectangle);
        
        // Index 0 refers to this animation's single input image; a concurrent composite that does
        // not share images shifts it to this child's slice.
        ImageInstruction instruction = new ImageInstruction(0, transform, null);
        return new ImageInstruction[] { instruction };
    }

    public String toString() {
        return "Image " + rectangle;
    }
    
    public int getInputImageCount() {
        return 1;
    }
}
