package com.t4l.plaf;

/** 
 * Indicates to a component where it is within a horizontal or vertical 
 * layout.
 *
 */
public interface PositionConstants {

    /** Indicates that the component is the leftmost component of a HORIZONTAL layout */    
    static final int POS_LEFT   = 0;
    /** Indicates that the component is in the middle of a HORIZONTAL layout */
    static final int POS_MIDDLE = 1; 
    /** Indicates that the component is the rightmost component of a HORIZONTAL layout */
    static final int POS_RIGHT  = 2;
    /** Indicates that the component is the only component in a HORIZONTAL layout */
    static final int POS_ONLY   = 3;
    
    /** Indicates that the component is the topmost component of a VERTICAL layout */    
    static final int POS_TOP    = 4;
    /** Indicates that the component is the bottom most component of a VERTICAL layout */
    static final int POS_BOTTOM = 5;
}
