package com.t4l.visual.effects;

import com.t4l.visual.VisualMember;

import java.awt.Graphics;

/**
 * An animation painted onto a VisualMember.
 */
public interface ObjectAnimation {
    /**
     * Gets the name of the animation.
     */
    public String getName();


    /**
     * Animates the paint.
     * @param percent The percent complete.. 0-100.
     * @param g The graphics object to use.
     */
    public void paint( VisualMember target , float percent, Graphics g, boolean topLeft, boolean captureChildDamage, boolean previewMode );

}
