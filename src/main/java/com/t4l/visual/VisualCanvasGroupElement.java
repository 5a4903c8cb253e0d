/*
 * Declares what a timed group of canvases provides: thumbnails, links to neighbouring groups,
 * total duration, per-child start times and durations, and the canvas showing at a time within the
 * group.
 */
package com.t4l.visual;

import com.t4l.tree.DocumentNodeInterface;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public interface VisualCanvasGroupElement extends DocumentNodeInterface
{
    public BufferedImage getThumbnail(BufferedImage returnVal,
                                      Dimension size,
				      boolean backdrop);

    public VisualCanvasGroupElement getPreviousCanvasGroupElement(); 
    public VisualCanvasGroupElement getNextCanvasGroupElement(); 
    
    public float getDuration();

    public double getStartTimeOfChild(int index);  
    public double getDurationOfChild(int index); 

    public VisualCanvas getCanvasAtTime(double timeInGroup);
}
