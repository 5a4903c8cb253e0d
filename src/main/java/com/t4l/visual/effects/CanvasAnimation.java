package com.t4l.visual.effects;

import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.Paint;

/**
 * An animation painted onto a VisualCanvas.
 */
public interface CanvasAnimation {
    /**
     * Gets the name of the animation.
     */
    public String getName();

    /**
     * Gets the width this animation will render.
     */
    public int getWidth();

    /**
     * Gets the height this animation will render.
     */
    public int getHeight();
    
    /**
     * May be null; ManagedCanvasAnimation always passes null here.
     */
    public Paint getFill();

  
    /**
     * Animates the paint.
     * @param percent The percent complete.. 0-100.
     * @param g The graphics object to use.
     */
    public void paint( VisualCanvas target , float percent, Graphics g, boolean captureChildDamage, boolean previewMode );

    /**
     * Returns whether the background is active.
     */
    public boolean isBackgroundActive();
}
