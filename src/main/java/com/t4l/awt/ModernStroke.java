/*
 * Turns an outline into a flat, calligraphic-style ribbon. Each subpath is copied twice, shifted
 * by plus and minus a fixed offset perpendicular to the stroke angle, and the two copies are
 * joined into one closed outline. createStrokedShape buffers the current subpath's pieces as
 * Segment objects and hands them to flushSegments at every move, at every close and at the end.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.Vector;

public class ModernStroke implements Stroke
{
    /**
     * The degree to which this stroke will grow along the right and left of the angle.
     */
    public final float width;
    
    /**
     * The degree to which this stroke will be tilted when drawn, in standard Cartesian orientation, where 0 is to the right. 
     */
    public final float angle;
    
    /**
     * @return width
     */
    public float getLineWidth()
    {
        return width;
    }
    
    public ModernStroke(float width, float angle)
    {
        this.width = width;
        // Stored normalized, so 4 and 4 - 2π radians give the same field value.
        this.angle = simplifyAngle(angle);
    }
    
    /**
     * Shifts by whole turns into [-π, π]: 4 becomes about -2.283, while exactly π stays, since
     * only values strictly beyond the bounds move.
     */
    public static float simplifyAngle(float angle)
    {
        while(angle > Math.PI) angle -= (float) (2 * Math.PI);
        while(angle < -Math.PI) angle += (float) (2 * Math.PI);
        return(angle);
    }
    
    public static double simplifyAngle(double angle)
    {
        while(angle > Math.PI) angle -= (2 * Math.PI);
        while(angle < -Math.PI) angle += (2 * Math.PI);
        return(angle);
    }
    
    public Shape createStrokedShape(Shape shape)
    {
        GeneralPath path = new GeneralPath();
        // Holds only the current subpath, because flushSegments empties it, so each subpath
        // becomes its own closed outline.
        Vector<Segment> segments = new Vector<Segment>();
		PathIterator i = shape.getPathIterator(null);
		float[] coords = new float[6];
		float moveX = 0, moveY = 0, lastX = 0, lastY = 0;
		while(!i.isDone())
		{
			int k = i.currentSegment(coords);
			if(k == PathIterator.SEG_MOVETO)
			{
			    flushSegments(segments, path);
				moveX = coords[0];
				moveY = coords[1];
				lastX = coords[0];
				lastY = coords[1];
			}
			else if(k == PathIterator.SEG_LINETO)
			{
				segments.add(new Segment(lastX, lastY, coords[0], coords[1]));
				lastX = coords[0];
				lastY = coords[1];
			}
			else if(k == PathIterator.SEG_QUADTO)
			{
				segments.add(new Segment(
				    lastX, lastY, 
				    coords[0], coords[1], 
				    coords[2], coords[3]));
				lastX = coords[2];
				lastY = coords[3];
			}
			else if(k == PathIterator.SEG_CUBICTO)
			{
				segments.add(new Segment(
				    lastX, lastY, 
				    coords[0], coords[1], 
				    coords[2], coords[3], 
				    coords[4], coords[5]));
				lastX = coords[4];
				lastY = coords[5];
			}
			else if(k == PathIterator.SEG_CLOSE)
			{
			    // just connect the start and the end
			    segments.add(new Segment(lastX, lastY, moveX, moveY));
			    // Flushing right after the closing piece keeps a closed subpath separate from
			    // whatever is drawn after it.
			    flushSegments(segments, path);
			}
			i.next();
		}

		flushSegments(segments, path);
        return(path);
    }
    
    private void flushSegments(Vector<Segment> segments, GeneralPath dest)
    {
        if(segments.size() == 0)
            return;
        
        // The offset is width times the unit vector at angle + 90°: with width 2 and angle 0 it is
        // about (0, 2), so the ribbon spreads vertically around a horizontal pen.
        float dx = (float) (width * Math.cos(angle + Math.PI/2));
        float dy = (float) (width * Math.sin(angle + Math.PI/2));
        
        Segment first = segments.get(0);
        dest.moveTo(first.data[0] + dx, first.data[1] + dy);
        for(int i = 0; i < segments.size(); i++)
        {
            Segment s = segments.get(i);
            s.writeForward(dest, dx, dy);
        }
        
        Segment last = segments.get(segments.size() - 1);
        // Crosses from the + side to the - side at the subpath's end point, which is always the
        // last pair in data.
        dest.lineTo(last.data[last.data.length - 2] - dx,
                last.data[last.data.length - 1] - dy);

        // Walking the pieces in reverse brings the - side back to the start, where closePath joins
        // it to the first point.
        for(int i = segments.size() - 1; i >= 0; i--)
        {
            Segment s = segments.get(i);
            s.writeBackward(dest, -dx, -dy);
        }
        if(!MiscAWT.isEmpty(dest))
            dest.closePath();
            
        segments.clear();
        
    }
    
    /**
     * One line, quadratic or cubic piece, stored as 4, 6 or 8 floats that begin with the start
     * point and end with the end point; the array length alone picks the piece kind.
     */
    static class Segment
    {
        private Segment(float x1, float y1, float x2, float y2)
        {
            data = new float [] {x1, y1, x2, y2};
        }
        private Segment(float x1, float y1, float cx, float cy, float x2, float y2)
        {
            data = new float [] {x1, y1, cx, cy, x2, y2};
        }
        private Segment(float x1, float y1, float cx1, float cy1, float cx2, float cy2, float x2, float y2)
        {
            data = new float [] {x1, y1, cx1, cy1, cx2, cy2, x2, y2};
        }
        
        float[] data;
        
        /**
         * Skips data[0..1] because the caller's path already stands at the shifted start point.
         */
        private void writeForward(GeneralPath dest, float dx, float dy)
        {
            if(data.length == 4)
            {
                dest.lineTo(data[2] + dx, data[3] + dy);
            }
            else if(data.length == 6)
            {
                dest.quadTo(data[2] + dx, data[3] + dy, data[4] + dx, data[5] + dy);
            }
            else if(data.length == 8)
            {
                dest.curveTo(data[2] + dx, data[3] + dy, data[4] + dx, data[5] + dy, data[6] + dx, data[7] + dy);
            }
        }

        /**
         * Traces the piece from end to start: the controls are passed in reverse order and the
         * start point becomes the target, so a cubic's c1, c2 are written as c2, c1.
         */
        private void writeBackward(GeneralPath dest, float dx, float dy)
        {
            if(data.length == 4)
            {
                dest.lineTo(data[0] + dx, data[1] + dy);
            }
            else if(data.length == 6)
            {
                dest.quadTo(data[2] + dx, data[3] + dy, data[0] + dx, data[1] + dy);
            }
            else if(data.length == 8)
            {
                dest.curveTo(data[4] + dx, data[5] + dy, data[2] + dx, data[3] + dy, data[0] + dx, data[1] + dy);
            }
        }
    }
}
