/*
 * Carries drawing state that instruction handlers read and change: the original frame size, the
 * current geometric and color transforms, and a base layer counter. Wrapper handlers set a
 * transform before delegating, and leaf handlers use getSize to trim their shapes and take layers
 * from baseLayer. applyCurrentTransforms folds the active transforms into a placement.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSPlaceObject2;
import com.welvovo.animation2d.handler.fbf.FrameByFrameInstructionContext;
import com.welvovo.geom.TransformUtils;
import com.welvovo.image.transition.swf.FSUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

public class FSInstructionContext implements FrameByFrameInstructionContext
{
    final static String ORIGINAL_SIZE_KEY = "InstructionContext.originalSize";
    final static String TRANSFORM_KEY = "InstructionContext.transform";
    final static String COLOR_TRANSFORM_KEY = "InstructionContext.colorTransform";
    
    public FSInstructionContext(Dimension frameSize)
    {
        super();
        map.put(ORIGINAL_SIZE_KEY, frameSize);
    }
    
    /**
     * Values live in an untyped map under the three key constants; a key that was never written
     * yields null.
     */
    HashMap map = new HashMap();
    
    int baseLayer;

    public int getBaseLayer()
    {
        return baseLayer;
    }
    
    public void setBaseLayer(int baseLayer)
    {
        // The value is stored before the check, so a number above 16000 stays in the field even
        // though FSLayerLimitException is thrown; 16000 itself is allowed.
        this.baseLayer = baseLayer;
        if (baseLayer > FSConstants.LAYER_LIMIT)
        {
            throw new FSLayerLimitException();
        }
    }

    public AffineTransform getCurrentTransform()
    {
        return (AffineTransform)map.get(TRANSFORM_KEY);
    }

    public void setCurrentTransform(AffineTransform transform)
    {
        map.put(TRANSFORM_KEY, transform);
    }
    
    public Dimension getSize()
    {
        try
        {
            // With no transform set, getCurrentTransform returns null and the call fails; it also
            // fails when createInverse meets a non-invertible transform. Either failure is caught
            // and the original frame size is returned.
            return TransformUtils.getTransformedDimension(getCurrentTransform().createInverse(), getOriginalSize());
        }
        catch(Exception e)
        {
            return getOriginalSize();
        }
    }
    
    public Dimension getOriginalSize()
    {
        return (Dimension)map.get(ORIGINAL_SIZE_KEY);
    }

    public FSColorTransform getCurrentColorTransform()
    {
        return (FSColorTransform)map.get(COLOR_TRANSFORM_KEY);
    }

    public void setCurrentColorTransform(FSColorTransform colorTransform)
    {
        map.put(COLOR_TRANSFORM_KEY, colorTransform);
    }
    
    protected void applyCurrentTransforms(FSPlaceObject2 placeObject)
    {
        if (getCurrentTransform() != null)
        {
            FSCoordTransform originalTransform = placeObject.getTransform();
            AffineTransform newTransform = FSUtils.createAffineTransform(originalTransform);
            // preConcatenate makes the context transform apply after the placement's own
            // transform, so a placement translated by (5, 0) under a context scale of 2 puts its
            // origin at (10, 0).
            newTransform.preConcatenate(getCurrentTransform());
            FSCoordTransform newFlashTransform = FSUtils.createFSCoordTransform(newTransform);
            placeObject.setTransform(newFlashTransform);
        }
        
        if (getCurrentColorTransform() != null)
        {
            FSColorTransform originalTransform = placeObject.getColorTransform();
            
            if (originalTransform == null)
            {
                originalTransform = new FSColorTransform();
            }
            
            FSColorTransform contextTransform = getCurrentColorTransform();
            
            // Colors compose in the same way: the placement's color transform applies first and
            // the context's second. Multiply terms are multiplied, and add terms are scaled by the
            // context multiply before the context add is added.
            FSColorTransform newTransform = new FSColorTransform(
                    originalTransform.getMultiplyRed() * contextTransform.getMultiplyRed(),
                    originalTransform.getMultiplyGreen() * contextTransform.getMultiplyGreen(),
                    originalTransform.getMultiplyBlue() * contextTransform.getMultiplyBlue(),
                    originalTransform.getMultiplyAlpha() * contextTransform.getMultiplyAlpha(),
                    (int)(originalTransform.getAddRed() * contextTransform.getMultiplyRed() + contextTransform.getAddRed()),
                    (int)(originalTransform.getAddGreen() * contextTransform.getMultiplyGreen() + contextTransform.getAddGreen()), 
                    (int)(originalTransform.getAddBlue() * contextTransform.getMultiplyBlue() + contextTransform.getAddBlue()),
                    (int)(originalTransform.getAddAlpha() * contextTransform.getMultiplyAlpha() + contextTransform.getAddAlpha()));
            
            placeObject.setColorTransform(newTransform);
        }
    }
}
