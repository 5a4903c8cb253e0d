package com.t4l.visual;

import com.t4l.tree.DocumentNodeInterface;

/**
   Components that implement this interface can be divided into frames.
*/

public interface VisualFrameElement extends DocumentNodeInterface
{
  /**
     For a particular time in the element, return the 
     VisualFrameElement displayable at that time. 
   */
  public VisualFrameElement getElementAtTime(double tick);

  /**
     Duration of a child. 
     @param index the index of the child.
     @return the duration of the child at the specified index. 
   */
  public double getDurationOfChild(int index); 
  
  /**
     Start time of a child. 
     @param index the index of the child.
     @return the start time of the child at the specified index. 
   */
  public double getStartTimeOfChild(int index); 
  
  /**
     Return the start time of a particular child. 
     @param child the child whose start time is desired. 
     @return the start time of the child. 
   */
  public double getStartTimeOfChild(VisualFrameElement child); 

  /**
     The duration of this element. 
     @return the duration. 
   */
  public float getDuration(); 

  /**
     The number of ticks per second in the preferred time scale, such as 
     30 (frames per second). 
   */ 
  public int getPreferredTimeScale();
}
