/*
 * Places one frame image into the SWF movie as a clipped, image-filled shape. The instruction's
 * frame index must name an image resource registered as an Integer ID. A clipping shape is chosen
 * and trimmed either to the image's own bounds or to the visible frame; if nothing usable remains,
 * the method returns without using a layer. Otherwise it takes the next layer, obtains a shape ID
 * from the animation context and adds a PlaceObject2 for it.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSPlaceObject2;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.image.transition.swf.FSUtils;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Handles image instructions.
 */
public class FSImageInstructionHandler extends FSInstructionHandler
{
    public boolean supports(Instruction2D instruction)
    {
        return instruction instanceof ImageInstruction;
    }

    @Override
    public void processInstruction(Instruction2D instruction,
            AnimationContext animationContext,
            InstructionContext context)
    {
        ImageInstruction imageInstruction = (ImageInstruction)instruction;
        FSAnimationContext fsContext = (FSAnimationContext)animationContext;
        FSInstructionContext fsInstructionContext = (FSInstructionContext)context;

        // An index at or beyond the resource count, or a resource that is not an Integer image ID,
        // is rejected with an IllegalArgumentException.
        if (animationContext.getImageResourceCount() <= imageInstruction.frameIndex
                || !(animationContext.getImageResource(imageInstruction.frameIndex) instanceof Integer))
        {
            throw new IllegalArgumentException();
        }

        int imageID = (Integer)animationContext.getImageResource(imageInstruction.frameIndex);

        // The untransformed flag records that the clip lies in the image's own pixel space. It
        // decides both which bounds the clip is trimmed to and where the instruction's transform
        // is applied.
        boolean useUntransformedClipping = false;

        Shape clippingToUse = null;

        // 1. Clip to the untransformed clipping shape, if it exists
        if (imageInstruction.untransformedClipping != null)
        {
            useUntransformedClipping = true;
            clippingToUse = imageInstruction.untransformedClipping;
        }
        else if (imageInstruction.clipping == null)
        {
            // 2. Clip to the size of the image
            useUntransformedClipping = true;
            Dimension imageSize = fsContext
                    .getImageSize(imageInstruction.frameIndex);
            clippingToUse = new Rectangle2D.Float(0f, 0f,
                    (float)imageSize.getWidth(), (float)imageSize.getHeight());
        }
        else
        {
            // 3. Clip to the instruction transformed clipping shape
            useUntransformedClipping = false;
            clippingToUse = imageInstruction.clipping;
        }

        if (useUntransformedClipping)
        {
            // restrict the clipping region to the image's bounds

            Dimension sourceSize = fsContext
                    .getImageSize(imageInstruction.frameIndex);
            Rectangle2D maxSourceRect = new Rectangle2D.Double(0, 0, sourceSize
                    .getWidth(), sourceSize.getHeight());

            if (!maxSourceRect.contains(clippingToUse.getBounds()))
            {
                if (clippingToUse instanceof Rectangle2D)
                {
                    Rectangle2D clipRect = (Rectangle2D)clippingToUse;

                    // Rectangles are clamped arithmetically: a clip of x -10, y 5, width 100,
                    // height 50 on an 80 by 40 image becomes x 0, y 5, width 80, height 35.
                    // setFrame changes the rectangle object held in clippingToUse, which in case 1
                    // is the instruction's own untransformedClipping.
                    double x = Math.max(0, clipRect.getX());
                    double y = Math.max(0, clipRect.getY());
                    double w = Math.min(clipRect.getMaxX(), sourceSize
                            .getWidth())
                            - x;
                    double h = Math.min(clipRect.getMaxY(), sourceSize
                            .getHeight())
                            - y;
                    // A remainder of half a pixel or less in either direction places nothing.
                    if (w <= .5 || h <= .5)
                    {
                        return;
                    }
                    clipRect.setFrame(x, y, w, h);
                }
                else
                {
                    // Other shapes become an Area intersected with the image rectangle, and an
                    // empty result places nothing.
                    clippingToUse = new Area(clippingToUse);
                    ((Area)clippingToUse).intersect(new Area(maxSourceRect));
                    if (((Area)clippingToUse).isEmpty())
                    {
                        return;
                    }
                }
            }
        }
        else
        {
            // restrict the clipping region to the flash movie's bounds
            int maxWidth = (int)fsInstructionContext.getSize().getWidth();
            // Transformed clips are trimmed to the instruction context's size, which is derived
            // from the inverse of the current transform, following the same rectangle and Area
            // rules as the image-space branch.
            int maxHeight = (int)fsInstructionContext.getSize().getHeight();
            Rectangle2D maxSize = new Rectangle2D.Double(0, 0, maxWidth,
                    maxHeight);

            if (!maxSize.contains(clippingToUse.getBounds()))
            {
                if (clippingToUse instanceof Rectangle2D)
                {
                    Rectangle2D clipRect = (Rectangle2D)clippingToUse;
                    double x = Math.max(0, clipRect.getX());
                    double y = Math.max(0, clipRect.getY());
                    double w = Math.min(clipRect.getMaxX(), maxWidth) - x;
                    double h = Math.min(clipRect.getMaxY(), maxHeight) - y;

                    clipRect.setFrame(x, y, w, h);
                    if (w <= .5 || h <= .5)
                    {
                        return;
                    }
                }
                else
                {
                    clippingToUse = new Area(clippingToUse);
                    ((Area)clippingToUse).intersect(new Area(maxSize));
                    if (((Area)clippingToUse).isEmpty())
                    {
                        return;
                    }
                }
            }
        }

        // 4. Transform the image if necessary and register it as a shape

        AffineTransform transformToUse = imageInstruction.transform;

        // Untransformed clips define the shape with an identity transform and apply the
        // instruction's transform at placement. Transformed clips build the instruction's
        // transform into the shape definition and are placed with a default FSCoordTransform.
        if (useUntransformedClipping)
        {
            transformToUse = new AffineTransform();
        }

        // The layer is claimed only after all early returns. Advancing the base layer makes the
        // next placement in this context land one layer higher, and going past 16000 raises
        // FSLayerLimitException.
        int layer = fsInstructionContext.getBaseLayer();
        fsInstructionContext.setBaseLayer(layer + 1);

        int shapeID = fsContext.getDefinedShapeID(clippingToUse, imageID,
                transformToUse);

        FSCoordTransform placementTransform = new FSCoordTransform();

        if (useUntransformedClipping)
        {
            placementTransform = FSUtils
                    .createFSCoordTransform(imageInstruction.transform);
        }

        FSPlaceObject2 placeObject = new FSPlaceObject2(shapeID, layer,
                placementTransform);
        fsContext.addToMovie(placeObject, fsInstructionContext);
    }
}
