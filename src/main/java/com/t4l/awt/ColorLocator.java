package com.t4l.awt;

import java.awt.Color;
import java.awt.Point;

/**
 * Maps between points on a color selector and colors. getHSB and getRGB answer components in 0..1,
 * and getPoint(Color) expects a color the selector can show.
 */
public interface ColorLocator {

//Answers what point on the Color Selector corresponds to the color in question. Obviously, color has to be inside the bounds of the selector.	
    
    Point getPoint(Color color);
    
//Answers the point inside the bounds that is closest to the given point.

    Point getClosestPointTo(Point p);
	
//Answers what point corresponds to "h, s, v" values. If percentageValues is true, then values passed in should be within a range of 0..1	
	
    Point getPoint(float h, float s, float v, boolean percentageValues);
    
//Answers what h, s, v values correspond to this point on the ColorSelector. the values returned should be within a range of 0..1
    
    float[] getHSB(Point p);
    
//Answers the rgb values, between and including 0..1, of the point in question.
    
    float[] getRGB(Point p);
    
//Answers the color of the point in question
    
    Color getColor(Point p);
        
//Answers with...whether or not the point in question is "within" the bounds of the ColorSelector.
        
    boolean contains(Point p);

}
