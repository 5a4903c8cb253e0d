/*
 * Replaces a shape's outline with shapes built along its flattened segments instead of tracing it
 * with a pen. createStrokedShape lays a size-wide rectangle along each line segment, while
 * createStrokedShape_2 places circles of diameter size at spacing size along the path and carries
 * the leftover spacing from one segment to the next. Both methods reuse the same transform and
 * shape fields, so concurrent calls on one instance share that state.
 */
package com.t4l.awt;

import com.welvovo.awt.VectorPathIterator;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/** Provides a way of stroking as one desires.
 *
 */

public class TweakedStroke implements Stroke {

    /**
     * Width of each rectangle in createStrokedShape; diameter and spacing of the circles in
     * createStrokedShape_2.
     */
    float size = 10;
    float tweakX = 0.5f;
    float tweakY = 0.5f;
    BasicStroke basicStroke;
    
    /** Creates a TweakedStroke with the given size.
     */
    public TweakedStroke(float size) {
        this.size = size;
        // The stroke's width is a tenth of size at construction: size 10 gives 1.0.
        basicStroke = new BasicStroke(size / 10.0f);
    }
    
    /** Returns the size.
     */
    public float getSize() {
        return size;
    }
    
    /** Sets the size. */
    public void setSize(float size) {
        this.size = size;
    }
        
    /**
     * Scratch objects reused for every segment; createTransformedShape returns a new shape, so
     * what is appended to the path does not change later.
     */
    AffineTransform t = new AffineTransform();
    Ellipse2D ellipse = new Ellipse2D.Float();
    Rectangle2D line = new Rectangle2D.Float();
    
    /** Creates a new Shape from the given Shape.
     */
    public Shape createStrokedShape(Shape p) {
    	GeneralPath np = new GeneralPath();

        // Coordinate data for the segments
        float[] coords = new float[6];

        // Start of the current subpath
        float iX = 0;
        float iY = 0;

        // Local state
        float lX = 0;
        float lY = 0;

        float x = 0;
        float y = 0;

        float next = 0;

        // Flatness 1.0 turns curves into line segments, so only move, line and close segments
        // reach the switch.
        VectorPathIterator pi = new VectorPathIterator(p.getPathIterator(null, 1.0));
        int pathLength = pi.getSize();
        for(int j = 0; j < pathLength; j++) { // Process every segment
            int type = pi.getSegment(j, coords);

            switch(type) {
            case PathIterator.SEG_MOVETO:
                iX = lX = coords[0];
                iY = lY = coords[1];
                np.moveTo(iX, iY);
                next = 0;
                break;
            // Falls through into the line case with the subpath's start as its end point, so the
            // closing segment is stroked like any other line.
            case PathIterator.SEG_CLOSE:
            	coords[0] = iX;
            	coords[1] = iY;
            case PathIterator.SEG_LINETO:
                x = coords[0];
                y = coords[1];

                // Process line
                {
                    float dx = x - lX;
                    float dy = y - lY;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    float theta = (float) Math.atan2(dy, dx);
                    // Start is shifted 1 unit along the segment. A zero-length segment is not
                    // shifted.
                    float r = distance == 0 ? 0 : 1/distance;      	
                    float tx = lX + (dx*r);
                    float ty = lY + (dy*r);
                    t.setToTranslation(tx, ty);
                    t.rotate(theta);
                    // In local coordinates the rectangle runs along x for the segment's length and
                    // is centered on y = 0; the rotate and translate above place it on the
                    // segment.
                    line.setFrame(0, -size/2,  distance, size);
                    // Appended unconnected, so each segment's rectangle is its own subpath.
                    np.append(t.createTransformedShape(line), false);
                }
                lX = x;
                lY = y;
                if(type == PathIterator.SEG_CLOSE){
                    np.closePath();                	
                }
                break;
            }
        }
        return np;
    }
    public Shape createStrokedShape_2(Shape p) {
    	GeneralPath np = new GeneralPath();

        // Coordinate data for the segments
        float[] coords = new float[6];

        // Start of the current subpath
        float iX = 0;
        float iY = 0;

        // Local state
        float lX = 0;
        float lY = 0;

        float x = 0;
        float y = 0;

        // Distance from the current segment's start to the next circle center; it is reset to 0 at
        // each move so every subpath starts with a circle on its first point.
        float next = 0;

        VectorPathIterator pi = new VectorPathIterator(p.getPathIterator(null, 1.0));
        int pathLength = pi.getSize();
        for(int j = 0; j < pathLength; j++) { // Process every segment
            int type = pi.getSegment(j, coords);

            switch(type) {
            case PathIterator.SEG_MOVETO:
                iX = lX = coords[0];
                iY = lY = coords[1];
                np.moveTo(iX, iY);
                next = 0;
                break;
            case PathIterator.SEG_CLOSE:
            	coords[0] = iX;
            	coords[1] = iY;
            case PathIterator.SEG_LINETO:
                x = coords[0];
                y = coords[1];

                // Process line
                {
                    float dx = x - lX;
                    float dy = y - lY;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);

                    if (distance >= next) {
                        float r = 1/distance;
                        float theta = (float) Math.atan2(dy, dx);

                        // With size 10, a segment of length 25 and next 0, circles go at 0, 10 and
                        // 20; next ends at 30, and subtracting 25 leaves 5, so the next circle
                        // sits 5 units into the following segment.
                        while (distance >= next) {
                            float tx = lX + next*dx*r;
                            float ty = lY + next*dy*r;
                            t.setToTranslation(tx, ty);
                            t.rotate(theta);
                            // The circle is centered on the origin, so the rotation does not
                            // change it and only the translation places it.
                            ellipse.setFrame(-size/2, -size/2, size, size);
                            np.append(t.createTransformedShape(ellipse), false);


                            next += size;
                        }
                    }

                    next -= distance;
                }
                lX = x;
                lY = y;
                if(type == PathIterator.SEG_CLOSE){
                    np.closePath();                	
                }
                break;
            }
        }
        return np;
    }
}
