/*
 * Places a filled and stroked shape into the SWF movie after trimming it to the visible frame,
 * taking the next layer from the instruction context.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSPlaceObject2;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class FSShapeInstructionHandler extends FSInstructionHandler
{

    @Override
    public boolean supports(Instruction2D instruction)
    {
        return instruction instanceof ShapeInstruction;
    }

    @Override
    public void processInstruction(Instruction2D instruction,
            AnimationContext aContext,
            InstructionContext context)
    {
        ShapeInstruction shapeInstruction = (ShapeInstruction)instruction;
        FSAnimationContext fsaContext = (FSAnimationContext)aContext;
        FSInstructionContext fsContext = (FSInstructionContext)context;

        // check to see if any part of the shape is contained in the flash movie's bounds
        Shape shapeToUse = shapeInstruction.shape;
        // The visible area comes from the instruction context's size, which is derived from any
        // active transform.
        int maxWidth = (int)fsContext.getSize().getWidth();
        int maxHeight = (int)fsContext.getSize().getHeight();
        Rectangle2D maxSize = new Rectangle2D.Double(0, 0, maxWidth, maxHeight);

        // A shape wholly outside the area returns before a layer is used.
        if (!shapeToUse.intersects(maxSize))
        {
            return;
        }

        // Shapes crossing the edge are replaced by their Area intersection with it; shapes fully
        // inside are used as they are.
        if (!maxSize.contains(shapeToUse.getBounds()))
        {
            shapeToUse = new Area(shapeToUse);
            ((Area)shapeToUse).intersect(new Area(maxSize));
        }

        // Claiming the layer advances the base layer by one, so the next shape in this context
        // sits above this one.
        int layer = fsContext.getBaseLayer();
        fsContext.setBaseLayer(layer + 1);

        int shapeID = fsaContext.getDefinedShapeID(shapeToUse,
                shapeInstruction.fillColor,
                shapeInstruction.strokeColor,
                shapeInstruction.strokeWidth);

        FSPlaceObject2 placeObject = new FSPlaceObject2(shapeID, layer, 0, 0);
        fsaContext.addToMovie(placeObject, fsContext);
    }
}
