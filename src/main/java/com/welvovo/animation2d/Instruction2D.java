package com.welvovo.animation2d;

import com.welvovo.geom.EmptyPathException;
import com.welvovo.geom.ShapeUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Conceptually, a unit of drawing that can be encapsulated as an instruction set
 * and passed to a rendering phase. This is necessary in order to avoid the
 * performance drain of instantiating large numbers of temporary objects at
 * the last stage before rendering. Each instruction should be immutable
 * to make it a safe object to share across threads; one way to conceptualize
 * this is that each instruction can be made into a flyweight task.
 *
 * Ideally, when an animation is working with rectangles or other shapes
 * at the abstract level and needs to transform these points, it should
 * only do so at the atomic instruction level. In other words, it should
 * concatenate all transforms and apply those to each point in an instruction
 * at that point, instead of repeatedly recreating a point for each individual
 * transform. The idea behind that is that we are attempting to operate
 * entirely on primitives as to prevent the VM from having to allocate large
 * numbers of additional Point objects for each frame. This cuts down on
 * drawing time, avoids the heap, and has the added bonus that the original
 * objects are not modified, making instructions and objects less error-prone
 * from implementation-level errors.
 *
 */
public abstract class Instruction2D {

    // this is used for actual painting onto the screen
    public abstract void paint(Graphics2D g, BufferedImage[] resources);
    
    // returns true if a non-empty portion of the image will be visible within a
    // frame
    public abstract boolean isVisible(Dimension size);
    
    // filters the instructions by eliminating any with bounds completely outside
    // of the frame size.
    public static Instruction2D[] filterVisibleInstructions(
        Instruction2D[] instr, Dimension frameSize) {
        // Keeps the input order of the visible instructions, so painting order is preserved after
        // filtering.
        Vector v = new Vector();
        for (int i=0; i<instr.length; i++) {
            Instruction2D instruction = instr[i];
            
            // if the bounds are disjoint, then don't record the instructions
            if (instruction.isVisible(frameSize)) {
                v.add(instruction);
            }
        }

        return (Instruction2D[])v.toArray(new Instruction2D[v.size()]);
    }
    
    // determines whether a particular instruction has any visible pixels
    public static boolean isShapeVisible(Dimension frameSize, Shape instructionShape) {
        // Does a cheap bounding-box test first and falls back to exact Area intersection only when
        // the boxes partly overlap.
        try {
            // figure out the instruction's rectangular bounds 
            Rectangle2D instructionRect = ShapeUtils.getBounds(instructionShape);
                        
            // figure out the rectangle described by the movie's dimensions 
            Rectangle2D movieRect = new Rectangle2D.Double(
                    0, 0, frameSize.getWidth(), frameSize.getHeight());
            
            // The frame rectangle is anchored at the origin, so anything at negative coordinates
            // lies outside it.
            if (movieRect.contains(instructionRect)) {
                // the instruction lies entirely inside the frame, so there's no
                // need to intersect them.
                return true;
            } else if (!movieRect.intersects(instructionRect)) {
                // there's no point in performing a more exacting intersect()
                // if the bounding boxes do not overlap
                return false;
            } else {
                // if not obviously disjoint, need to compute the proper areas
                Area movieArea = new Area(movieRect);
                // Area construction and intersect are costly, which is why this branch is reached
                // only for partial overlaps.
                Area instructionArea = new Area(instructionShape);
                
                // find the portion of the image that could be visible.
                // Note this changes instructionArea
                instructionArea.intersect(movieArea);
                
                // if there's any non-degenerate portion of the shape left,
                // then it's still visible
                return !instructionArea.isEmpty();
            }
        } catch (EmptyPathException e) {
            // if the shape is empty, then it certainly not visible
            return false;
        }
    }
}
