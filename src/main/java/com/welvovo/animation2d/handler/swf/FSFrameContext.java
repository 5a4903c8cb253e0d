package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation2d.handler.fbf.FrameContext;

/**
 * Per-frame state: the frame index, progress, and the next free layer, which starts at 1.
 */
public class FSFrameContext implements FrameContext
{

    float progress;

    int frame;

    int baseLayer;

    /**
     * Instantiates a new frame context.
     * 
     * @param frame the frame index
     * @param progress the progress through the animation
     */
    public FSFrameContext(int frame, float progress)
    {
        this.frame = frame;
        this.progress = progress;
        this.baseLayer = 1;
    }

    public int getFrame()
    {
        return frame;
    }

    public float getProgress()
    {
        return progress;
    }

    public int getBaseLayer()
    {
        return baseLayer;
    }

    public void setBaseLayer(int baseLayer)
    {
        this.baseLayer = baseLayer;
        // The value is stored before the check, so after the exception the context still holds the
        // out-of-range layer.
        if (baseLayer > FSConstants.LAYER_LIMIT)
        {
            throw new FSLayerLimitException();
        }
    }

}
