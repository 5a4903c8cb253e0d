/*
 * Static geometry helpers for java.awt Shapes: a stroke recognizer that normalizes a path's points
 * and compares them with stored templates, plus path reversal, a hull scan, path combining,
 * rectangle clipping, path equality and an orientation test. Recognition flattens a shape into
 * points, then runs resample, rotateToZero, scaleToSquare, translateToOrigin and sortPoints in
 * that order. It then either stores the result in the static shapesTable under a name or searches
 * that table for the closest template. The table is shared by every call and is filled from
 * CoolShapes.global on the first unnamed lookup while it is still empty. main opens a drawing
 * panel whose mouse handlers build a stroke in the static myshape and pass it to the recognizer on
 * release.
 */
package com.t4l.awt;

import com.welvovo.awt.VectorPathIterator;

import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ShapeUtils
{
	/**
	 * Maps a template name to Object[]{original Shape, normalized Point2D[]}; written by recognize
	 * when a name is given and scanned when it is not.
	 */
	private static Hashtable shapesTable = new Hashtable();
	
	/**
	 * Every stroke and template is resampled to this count so that pathDistance can compare points
	 * index by index.
	 */
	private static int numPoints = 128;
	/**
	 * Side of the square that both axes are stretched to, so strokes of different sizes compare
	 * alike.
	 */
	private static double squareSize = 250.0;
	/**
	 * Half the diagonal of the normalizing square, 0.5*sqrt(250*250+250*250) ≈ 176.78, used to
	 * turn an average point distance into a score.
	 */
	private static double halfDiagonal = 0.5*Math.sqrt(squareSize*squareSize + squareSize*squareSize);
	/**
	 * With 0.0 the search interval is [-0.0, 0.0], so distanceAtBestAngle places both probes at
	 * angle 0 and its loop never runs.
	 */
	private static double angleRange = 0.0;
	/**
	 * Stopping width for the angle search; it only matters once angleRange is non-zero.
	 */
	private static double anglePrecision = 0.0;
	/**
	 * About 0.618; dividing an interval at this fraction lets each golden-section step reuse one
	 * earlier probe.
	 */
	private static double phi = 0.5*(-1.0 + Math.sqrt(5.0)); // Golden Ratio
	/**
	 * Compute the intersection of the two lines described by the
	 * given pairs of points.
	 * @param x1 x coord of first point, line 1
	 * @param y1 y coord of first point, line 1
	 * @param x2 x coord of second point, line 1
	 * @param y2 y coord of second point, line 1
	 * @param x3 x coord of first point, line 2
	 * @param y3 y coord of first point, line 2
	 * @param x4 x coord of second point, line 2
	 * @param y4 y coord of second point, line 2
	 * @return the point of intersection, or null if the lines are
	 *         colinear/overlap each other.
	 */
	public static Point2D getIntersection(double x1, double y1, double x2, double y2,double x3, double y3,double x4, double y4)
	{
		// Uses the determinant of the two direction vectors; e.g. (0,0)-(2,2) and (0,2)-(2,0) give
		// det=-8, cross1=0, cross2=-4, so x=(-8)/(-8)=1 and y=(-8)/(-8)=1, the point (1,1).
		double x12 = x1-x2;
		double x34 = x3-x4;
		double y12 = y1-y2;
		double y34 = y3-y4;
		double det = x12*y34 - y12*x34;
		// The cutoff is absolute, so whether near-parallel lines count as parallel depends on the
		// scale of the coordinates.
		if (Math.abs(det) < 0.0001) return null;

		double cross1 = (x1*y2 - y1*x2);
		double cross2 = (x3*y4 - y3*x4);

		double x = (cross1*x34 - cross2*x12)/det;
		double y = (cross1*y34 - cross2*y12)/det;

		return new Point2D.Double(x,y);		
	}
	
	/**
	 * Returns the original Shape of the closest registered template, or null when nothing scores
	 * above 0.85.
	 */
	public static Shape recognize(Shape shape)
	{
		return recognize(shape,null);
	}
	
	
	//method implementation of "$1 Unistroke Recognizer" algorithm
	private static Shape recognize(Shape shape, String name)
	{
		//on the first lookup, register the outlines of the global visual shapes as templates
		if(name == null && shapesTable.size() == 0)
		{
			// Each template is registered through a call that passes a name, so these nested calls
			// skip this block; if anything was already registered by name first, as main does, the
			// global shapes are never added.
			VisualShape[] visualShapes = CoolShapes.global.getVisualShapes();
			for(int i=0; i< visualShapes.length; i++)
			{
				VisualShape visualShape = visualShapes[i];
				recognize(visualShape.getUntransformedOutline(false), visualShape.getName());
			}
		}

		// Flatness 1 turns curves into line segments, so only MOVETO, LINETO and CLOSE segments
		// reach the loop.
		PathIterator pi = shape.getPathIterator(null, 1);
		double [] coords = new double[6];
		Vector v = new Vector();
		while(!pi.isDone())
		{
			int type = pi.currentSegment(coords);
			if(type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
			{
				// The int casts truncate each coordinate toward zero before any normalizing.
				v.add(new Point2D.Double((int)coords[0], (int)coords[1]));
			}
			else if(type == PathIterator.SEG_CLOSE)
			{
				// A close is recorded as a copy of the first point collected, which is the start
				// of the whole path, not of the current subpath.
				Point2D np = new Point2D.Double();
				np.setLocation((Point2D)v.get(0));
				v.add(np);
			}
			pi.next();
		}
		
		Point2D[] points = (Point2D[])v.toArray(new Point2D[v.size()]);
		
		// Order matters: scaleToSquare scales about the origin rather than the box corner, so
		// centering happens afterwards, and sorting comes last so that every transform sees the
		// drawn order.
		points = resample(points, numPoints);
		points = rotateToZero(points);
		points = scaleToSquare(points, squareSize);
		points = translateToOrigin(points);
		sortPoints(points);
		
		// Registration mode stores the original shape alongside its normalized points and reports
		// no match.
		if(name != null)
		{
			shapesTable.put(name, new Object[]{shape,points});
			return null;
		}
		
		double bestDistance = Double.MAX_VALUE;
		Enumeration keys = shapesTable.keys();
		String possibleMatch = null;
		while(keys.hasMoreElements())
		{
			String shapeName = (String)keys.nextElement();
			Object[] entry = (Object[])shapesTable.get(shapeName);
			Shape originalShape = (Shape)entry[0];
			Point2D[] shapePoints = (Point2D[])entry[1];
			
			// Each template is compared through the angle search; the smallest average point
			// distance wins.
			double d = distanceAtBestAngle(points, shapePoints, -angleRange, angleRange, anglePrecision);
			if(d < bestDistance)
			{
				bestDistance = d;
				possibleMatch = shapeName;
			}
		}
		
		// E.g. a best distance of 17.68 gives 1 - 17.68/176.78 = 0.9, which is accepted; a
		// distance of 26.52 gives 0.85, which is rejected because the test is inclusive.
		double score = 1 - bestDistance / halfDiagonal;

		// possibleMatch stays null when the table is empty or no distance is below
		// Double.MAX_VALUE.
		if(possibleMatch == null || score <= 0.85)
		{
			return null;
		}
		else
		{
			Object[] entry = (Object[])shapesTable.get(possibleMatch);
			return (Shape)entry[0];
		}
	}
	
	/**
	 * Builds a path that runs each subpath backwards: segments are pushed as point arrays (control
	 * points, then end point), and each MOVETO, each CLOSE and the end of input flush the pending
	 * subpath in reverse, with the given transform already applied by the iterator.
	 */
	public static GeneralPath reverse(Shape shape, AffineTransform transform)
	{
		PathIterator pathIterator = shape.getPathIterator(transform);
		Vector stack = new Vector();
		float [] coords = new float[6];
		GeneralPath newShape = new GeneralPath(pathIterator.getWindingRule());
		
		while(!pathIterator.isDone())
		{
			int segmentType = pathIterator.currentSegment(coords);
			if(segmentType==PathIterator.SEG_MOVETO)
			{
				reverse_emptyStack(stack, newShape, false);
				stack.add(new Point2D.Float[]{new Point2D.Float(coords[0],coords[1])});
			}
			else if(segmentType==PathIterator.SEG_LINETO)
			{
				stack.add(new Point2D.Float[]{new Point2D.Float(coords[0],coords[1])});
			}
			else if(segmentType==PathIterator.SEG_QUADTO)
			{
				stack.add(new Point2D.Float[]{new Point2D.Float(coords[0],coords[1]), new Point2D.Float(coords[2],coords[3])});
			}
			else if(segmentType==PathIterator.SEG_CUBICTO)
			{
				stack.add(new Point2D.Float[]{new Point2D.Float(coords[0],coords[1]), new Point2D.Float(coords[2],coords[3]), new Point2D.Float(coords[4],coords[5])});
			}
			else if(segmentType==PathIterator.SEG_CLOSE)
			{
				reverse_emptyStack(stack, newShape, true);
			}
			pathIterator.next();
		}
		
		reverse_emptyStack(stack, newShape, false);
		
		return newShape;
	}
	
	/**
	 * Pops segments last to first and draws each one toward the end point of the segment beneath
	 * it, with control points in reverse order. E.g. stack [A],[B],[c1,c2,C] emits moveTo C,
	 * curveTo(c2,c1,B), lineTo A; the bottom entry draws nothing and only serves as an end point.
	 */
	private static void reverse_emptyStack(Vector stack, GeneralPath dest, boolean close)
	{
		boolean moveTo = false;
		while(stack.size() > 0)
		{
			//pop
			Point2D [] array = (Point2D [])stack.remove(stack.size()-1);
			// Only the first popped end point starts the reversed subpath.
			if(!moveTo)
			{
				dest.moveTo((float)array[array.length-1].getX(),(float)array[array.length-1].getY());
				moveTo = true;
			}
			if(stack.size() > 0)
			{
				//only when there are points in the next set
				Point2D [] prev = (Point2D [])stack.get(stack.size()-1);
				Point2D endPoint = prev[prev.length-1];
				
				if(array.length == 3)
					dest.curveTo((float)array[1].getX(), (float)array[1].getY(), (float)array[0].getX(), (float)array[0].getY(), (float)endPoint.getX(), (float)endPoint.getY());
				else if(array.length == 2)
					dest.quadTo((float)array[0].getX(), (float)array[0].getY(), (float)endPoint.getX(), (float)endPoint.getY());
				else if(array.length == 1)
					dest.lineTo((float)endPoint.getX(),(float)endPoint.getY());
			}
		}
		// The closing segment now runs from the original start back to the original end, the same
		// edge traversed the other way.
		if(close)
			dest.closePath();
	}

	
	/**
	 * Places points at equal path-length steps of pathLength/(n-1), starting one step in, so the
	 * first input point is not emitted. E.g. n=3 on (0,0)-(10,0): step 5 yields (5,0) and (10,0),
	 * then the last input point (10,0) is appended because exactly n-1 points were made.
	 */
	private static Point2D[] resample(Point2D[] points, int n)
	{
		double interval = pathLength(points) / (n-1); // interval length
		double accumulated = 0.0;
		List oldpoints = new Vector(Arrays.asList(points));
		List newpoints = new Vector();
		for(int i = 1; i < oldpoints.size(); i++)
		{
		     Point2D p1 = (Point2D)oldpoints.get(i-1);
		     Point2D p2 = (Point2D)oldpoints.get(i);
		     double d = p1.distance(p2);
		     if( (accumulated + d) >= interval)
		     {
		            double qx = p1.getX() + ((interval - accumulated) / d) * (p2.getX() - p1.getX());
		            double qy = p1.getY() + ((interval - accumulated) / d) * (p2.getY() - p1.getY());
		            Point2D q = new Point2D.Double(qx,qy); 
		            newpoints.add(q); // append new point 'q'
		            // Inserting q at index i makes it the next p1, so the rest of the split
		            // segment is measured from q; size() is reread each pass, so the loop covers
		            // the inserted points.
		            oldpoints.add(i,q); // insert 'q' at position i in points s.t. 'q' will be the next i
		            accumulated = 0.0; 
		     }
		     else
		     {
		    	 accumulated += d; 
		     }
		}
		if(newpoints.size() == n - 1)
		{
			// somtimes we fall a rounding-error short of adding the last point, so add it if so
			Point2D p1 = (Point2D)oldpoints.get(oldpoints.size()-1);
		    newpoints.add(p1);
		}
		return (Point2D[])newpoints.toArray(new Point2D[newpoints.size()]);
	}
	
	/**
	 * Golden-section search for the rotation in [a,b] that minimizes distanceAtAngle; each pass
	 * shrinks the interval by phi and carries one probe and its value over, so only one new
	 * distance is computed per pass.
	 */
	private static double distanceAtBestAngle(Point2D[] points, Point2D[] template, double a, double b, double threshold)
	{
		double x1 = phi * a + (1 - phi) * b;
		double f1 = distanceAtAngle(points, template, x1);
		double x2 = (1 - phi) * a + phi * b;
		double f2 = distanceAtAngle(points, template, x2);
		while (Math.abs(b - a) > threshold)
		{
		     if (f1 < f2)
		     {
		           b = x2;
		           x2 = x1;
		           f2 = f1;
		           x1 = phi * a + (1 - phi) * b;
		           f1 = distanceAtAngle(points, template, x1);		           
		     }
		     else
		     {
		           a = x1;
		           x1 = x2;
		           f1 = f2;
		           x2 = (1 - phi) * a + phi * b;
		           f2 = distanceAtAngle(points, template, x2);		           
		     }
		}
		return Math.min(f1, f2);
	}
	
	/**
	 * Only the candidate points are rotated; the template stays fixed.
	 */
	private static double distanceAtAngle(Point2D[] points, Point2D[] template, double theta)
	{
		Point2D[] newpoints = rotateBy(points, theta);
		return pathDistance(newpoints, template);
	}
	
	/**
	 * Points of pts1 past the end of pts2 add nothing but still count in the divisor.
	 */
	private static double pathDistance(Point2D[] pts1, Point2D[] pts2)
	{
		double d = 0.0;
		for(int i = 0; i < pts1.length; i++) // assumes pts1.length == pts2.length
			if(i < pts2.length)
				d += pts1[i].distance(pts2[i]);
		return d / pts1.length;
	}
	
	/**
	 * Sum of straight distances between consecutive points; an array of zero or one points gives
	 * 0.
	 */
	private static double pathLength(Point2D[] points)
	{
		double d = 0.0;
		for(int i = 1; i < points.length; i++)
		d += points[i-1].distance(points[i]);
		return d;
	}
	
	/**
	 * theta is the angle from the first point to the centroid; rotating by -theta puts the
	 * centroid along +x from that point, so the same gesture drawn at another tilt lines up.
	 */
	private static Point2D[] rotateToZero(Point2D[] points)
	{
		if(points.length == 0)
			return points;
		Point2D c = centroid(points);
		double theta = Math.atan2(c.getY() - points[0].getY(), c.getX() - points[0].getX());
		return rotateBy(points, -theta);
	}
	
	/**
	 * Rotates every point about the centroid by theta radians; the centroid itself does not move,
	 * and in y-down screen coordinates a positive theta turns clockwise on screen.
	 */
	private static Point2D[] rotateBy(Point2D[] points, double theta)
	{
		Point2D c = centroid(points);
		double cos = Math.cos(theta);
		double sin = Math.sin(theta);
		
		Point2D[] newpoints = new Point2D[points.length];
		for(int i = 0; i < points.length; i++)
		{
		     double qx = (points[i].getX() - c.getX()) * cos - (points[i].getY() - c.getY()) * sin + c.getX();
		     double qy = (points[i].getX() - c.getX()) * sin + (points[i].getY() - c.getY()) * cos + c.getY();
		     newpoints[i] = new Point2D.Double(qx,qy);
		}
		return newpoints;
	}

	/**
	 * An empty array divides 0 by 0 and yields NaN coordinates.
	 */
	private static Point2D centroid(Point2D[] points)
	{
		double x = 0.0;
		double y = 0.0;
		for(int i = 0; i < points.length; i++)
		{
		     x += points[i].getX();
		     y += points[i].getY();
		}
		x /= points.length;
		y /= points.length;
		return new Point2D.Double(x,y);
	}
	
	/**
	 * Each axis gets its own factor, e.g. a 50×100 box with size 250 is stretched by 5 in x and
	 * 2.5 in y; a box of zero width or height divides by zero and gives infinite or NaN
	 * coordinates.
	 */
	private static Point2D[] scaleToSquare(Point2D[] points, double size)
	{
		Rectangle2D bounds = boundingBox(points);
		Point2D[] newpoints = new Point2D[points.length];
		for(int i = 0; i < points.length; i++)
		{
		     double qx = points[i].getX() * (size / bounds.getWidth());
		     double qy = points[i].getY() * (size / bounds.getHeight());
		     newpoints[i] = new Point2D.Double(qx,qy);
		}
		return newpoints;
	}
	
	/**
	 * For an empty array the extremes stay at their start values, giving a box with negative
	 * infinite size.
	 */
	private static Rectangle2D boundingBox(Point2D[] points)
	{
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for(int i = 0; i < points.length; i++)
		{
		     if (points[i].getX() < minX)
		            minX = points[i].getX();
		     if (points[i].getX() > maxX)
		            maxX = points[i].getX();
		     if (points[i].getY() < minY)
		            minY = points[i].getY();
		     if (points[i].getY() > maxY)
		            maxY = points[i].getY();
		}
		return new Rectangle2D.Double(minX,minY,maxX-minX,maxY-minY);
	}
	
	/**
	 * Moves the centroid to (0,0) so templates and strokes overlap before points are compared.
	 */
	private static Point2D[] translateToOrigin(Point2D[] points)
	{
		Point2D c = centroid(points);
		Point2D[] newpoints = new Point2D[points.length];
		for(int i = 0; i < points.length; i++)
		{
		     double qx = points[i].getX() - c.getX();
		     double qy = points[i].getY() - c.getY();
		     newpoints[i] = new Point2D.Double(qx,qy);
		}
		return newpoints;
	}
	
	/**
	 * Sorts in place by the atan2 angle of the vector from each point to the centroid, in -π..π,
	 * so the comparison no longer depends on where or in which direction the stroke was drawn.
	 */
	private static void sortPoints(Point2D[] points)
	{
	       final Point2D center = centroid(points);
	       Comparator centroidComp = new Comparator()
	       {	    	
	              public int compare(Object o1, Object o2)
	              {
	            	  Point2D p1 = (Point2D)o1;
	                  Point2D p2 = (Point2D)o2;
	                  double t1 = Math.atan2(center.getY() - p1.getY(), center.getX() - p1.getX());
	                  double t2 = Math.atan2(center.getY() - p2.getY(), center.getX() - p2.getX());
	                  if (t1 < t2)
	                         return -1;
	                  else if (t1 > t2)
	                         return +1;
	                  else
	                         return 0;
	              }
	       };
	       Arrays.sort(points, centroidComp);
	}
	
	
	/**
	 * Debug dump to standard output: the bounds, the bounds center, then for each segment index
	 * the first coordinate pair filled in and its distance from that center.
	 */
	public static void describe(Shape shape)
	{
		Rectangle2D bounds = shape.getBounds2D();
		Point2D center = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
		Point2D sp = new Point2D.Double();
		VectorPathIterator pi = new VectorPathIterator(shape.getPathIterator(null));
		double [] coords = new double[6];
		System.out.println(bounds);
		System.out.println(center);
		int size = pi.getSize();
		for(int i=0; i<size; i++)
		{
			pi.getSegment(i, coords);
			sp.setLocation(coords[0], coords[1]);
			double distance = center.distance(sp);
			System.out.println(sp + " " + distance);
		}
		
		
	}
	
	/**
	 * All shapes are appended into one path without joining subpaths, and that path's points are
	 * wrapped.
	 */
	public static Shape convexHull(Shape [] shapes)
	{
		GeneralPath gp = new GeneralPath();
		for(int i = 0; i < shapes.length; i++)
			gp.append(shapes[i], false);
		return wrapHull(gp);
	}
	
	/**
	 * Starts at the point with the largest x (ties broken by larger y) and emits it as the first
	 * hull entry, then walks the segments by index, appending the chosen point and choosing the
	 * next candidate by classify; returns null for a path with no segments.
	 */
	public static Shape wrapHull(Shape s)
	{
		VectorPathIterator	hull  = new VectorPathIterator();
		VectorPathIterator sourceIterator = new VectorPathIterator(s.getPathIterator(null));
		int size = sourceIterator.getSize();
		if(size == 0)
			return null; //empty shape?
		float [] first = new float[6];
		float [] second = new float[6];
		int anchor=0;
		for(int i=1; i<size; i++)
		{
			sourceIterator.getSegment(anchor, first);
			sourceIterator.getSegment(i, second);
			
			// Later points replace the anchor only when strictly further right, or equally far
			// right and lower in y-down coordinates.
			if(first[0]<second[0] || (first[0]==second[0] && first[1]<second[1]))
				anchor=i;
		}
		int type = sourceIterator.getSegment(anchor, first);
		// Type 0 is PathIterator.SEG_MOVETO, so the hull path starts at the extreme point.
		hull.add(0,first); //obligatory.
		for(int i=0; i<size; i++)
		{
			type=sourceIterator.getSegment(anchor, first);
			// Start and close segments are recoded as lines so the hull stays one connected run.
			if(type==PathIterator.SEG_MOVETO || type == PathIterator.SEG_CLOSE)
				type=PathIterator.SEG_LINETO;
			hull.add(type, first);
			anchor=i+1;
			for(int j=i+2; j<size; j++)
			{
				int classification = classify(sourceIterator.getSegmentX(j), sourceIterator.getSegmentY(j),
											  sourceIterator.getSegmentX(i), sourceIterator.getSegmentY(i),
											  sourceIterator.getSegmentX(anchor), sourceIterator.getSegmentY(anchor));
				// A candidate is replaced when point j lies left of the edge from point i to it
				// (1) or beyond it on the same line (3).
				if(classification==1 || classification==3)
					anchor=j;
			}
			if(anchor==size)
				break;
		}
		
		GeneralPath np = new GeneralPath();
		np.append(hull, false);
		
		return np;
	}
	
	    // classifies point (x0,y0) relative to the edge from (x1,y1) to (x2,y2)
	    private static int classify(float x0, float y0, float x1, float y1, float x2, float y2)
	    {
	           // signedArea is the cross product of (p2-p1) and (p0-p1); e.g. edge (0,0)→(1,0) and
	           // point (0,1) give 1, labelled RIGHT, which is below the edge on a y-down screen.
	           double signedArea = (x2-x1)*(y0-y1) - (x0-x1)*(y2-y1);
	           if (signedArea > 0.0) return 0; // RIGHT
	           if (signedArea < 0.0) return 1; // LEFT
	           // Reached only for collinear points: a negative dot product on either axis means p0
	           // lies before p1 along the edge.
	           if ((x2-x1)*(x0-x1) < 0.0 || (y2-y1)*(y0-y1) < 0.0) return 2; // BEHIND
	           double al = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
	           double bl = Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
	           if (al < bl) return 3; // BEYOND
	           if (x0 == x1 && y0 == y1) return 4; // ORIGIN
	           if (x0 == x2 && y0 == y2) return 5; // DESTINATION
	           return 6; // on edge segment
	    }
	
	/**
	 * Returns one of the inputs when either is a GeneralPath and appends the other into it, so
	 * that argument is modified; if both are, s2 receives s1.
	 */
	public static Shape combine(Shape s1, Shape s2)
	{
		GeneralPath p = null;
		if(s1 instanceof GeneralPath) p = (GeneralPath)s1;
		if(s2 instanceof GeneralPath) p = (GeneralPath)s2;
		if(p==null) p = new GeneralPath();
		if(p!=s1) addShape(p, s1);
		if(p!=s2) addShape(p, s2);
		return p;
	}
	
	/**
	 * Appends each segment of shape unless its first coordinate pair lies inside the path as it
	 * has grown so far; a skipped segment leaves the pen where it was, so the next kept segment
	 * joins from there. A CLOSE becomes a line back to the last kept move point.
	 */
	private static void addShape(GeneralPath path, Shape shape)
	{
		PathIterator pi = shape.getPathIterator(null);
		float [] coords = new float[6];
		float mx=0,my=0;
		while(!pi.isDone())
		{
			int type = pi.currentSegment(coords);
			// For a CLOSE the iterator fills no coordinates, so this test sees the values left by
			// the previous segment; for curves it tests the first control point.
			if(!path.contains(coords[0],coords[1]))
			{
				if(type == PathIterator.SEG_MOVETO)
				{
					path.moveTo(coords[0],coords[1]);
					mx=coords[0];
					my=coords[1];
				}
				else if(type == PathIterator.SEG_LINETO)
					path.lineTo(coords[0],coords[1]); //check for collision on line seg?
				else if(type == PathIterator.SEG_QUADTO)
					path.quadTo(coords[0],coords[1],coords[2],coords[3]);
				else if(type == PathIterator.SEG_CUBICTO)
					path.curveTo(coords[0],coords[1],coords[2],coords[3],coords[4],coords[5]);
				else if(type == PathIterator.SEG_CLOSE) //doesnt really check for collision?
					path.lineTo(mx,my);
			}
			pi.next();
		}
	}
	
	/**
	 * Arrays of points painted as dots around the panel center; the entry at index 0 is red and
	 * the others blue.
	 */
	static Vector recShapes = new Vector();
	/**
	 * The stroke in progress: reset and started on press, extended on drag, and handed to
	 * recognize on release.
	 */
	static GeneralPath myshape = new GeneralPath();
	
	/**
	 * Demo window of 400×400 with axes through (200,200); three templates are registered by name
	 * once the frame is visible, which also makes the table non-empty so the global shapes are not
	 * loaded.
	 */
	public static void main(String[] args)
	{
		JFrame frame = new JFrame();
		JPanel panel = new JPanel()
		{
			BasicStroke bs = new BasicStroke(2);
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D)g;
				g2.setColor(Color.black);
				g2.drawLine(0,200,400,200);
				g2.drawLine(200,0,200,400);
				g2.setColor(Color.red);
				g2.draw(myshape);		
				g2.setStroke(bs);
				g2.setColor(Color.green);
				if(recShapes.size()>0)
				{
					for(int i=recShapes.size()-1; i>=0; i--)
					{
						Point2D [] pts = (Point2D [])recShapes.get(i);
						for(int j=0; j<pts.length; j++)
						{
							if(i==0)
							g2.setColor(Color.red);
							else
							g2.setColor(Color.blue);		
							// Adding 200 puts the origin at the panel center where the axes cross;
							// the -2 offset with a 5-pixel oval centers each dot.
							g2.fillOval(200+(int)pts[j].getX()-2,200+(int)pts[j].getY()-2, 5,5);
						}
					}
				}
			}
		};
		panel.setPreferredSize(new Dimension(400,400));
		panel.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseDragged(MouseEvent e)
			{
				super.mouseDragged(e);
				myshape.lineTo(e.getPoint().x,e.getPoint().y);
				((JPanel)e.getSource()).repaint();
			}
		});
		panel.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				myshape.reset();
				myshape.moveTo(e.getPoint().x,e.getPoint().y);
				((JPanel)e.getSource()).repaint();
			}
			
			public void mouseReleased(MouseEvent e)
			{
				super.mouseReleased(e);
				recognize(myshape, null);
				((JPanel)e.getSource()).repaint();
			}
		});
		
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setResizable(false);
		frame.setVisible(true);
		frame.addWindowListener(new WindowListener()
		{
			public void windowOpened(WindowEvent event)
			{
				//not used
			}
		
			public void windowClosing(WindowEvent event)
			{
				// Closing or disposing the frame ends the whole JVM.
				System.exit(0);
			}
		
			public void windowClosed(WindowEvent event)
			{
				System.exit(0);
			}
		
			public void windowIconified(WindowEvent event)
			{
				//not used
			}
		
			public void windowDeiconified(WindowEvent event)
			{
				//not used
			}
		
			public void windowActivated(WindowEvent event)
			{
				//not used
			}
		
			public void windowDeactivated(WindowEvent event)
			{
				//not used
			}
		});
		recognize(new Ellipse2D.Double(100,100,200,200),"circle");
		recognize(new Rectangle2D.Double(100,100,200,200),"square");
		recognize(new Polygon(new int[]{0,100,200},new int[]{200,0,200},3),"triangle");
		
	}
	
	/**
	 * Clips the flattened, transformed outline against rect one edge at a time (right, left,
	 * bottom, top); each pass keeps inside vertices, adds a crossing point wherever an edge
	 * crosses the boundary, and feeds its output to the next pass. Any pass that starts with no
	 * points returns null.
	 */
	private static Shape shClipping(Shape shape, AffineTransform t, Rectangle2D rect)
	{
		double [] previous = new double[6];
		double [] current = new double[6];
		double xmin=rect.getMinX(),
				ymin=rect.getMinY(),
				xmax=rect.getMaxX(),
				ymax=rect.getMaxY();
		
		int size;
		
		VectorPathIterator scrath = new VectorPathIterator();
		VectorPathIterator vpi = new VectorPathIterator(shape.getPathIterator(t, 1));
		
		//clipping an n-sided polygon (n>=3)

		//clip vs. right
		boolean aIns, bIns;
		size = vpi.getSize();
		if(size==0)
			return null;
		if(size==0)
			return null;
		// previous starts as the last vertex so the closing edge back to the first vertex is
		// clipped too.
		vpi.getSegment(size-1, current);
		
		
		for(int i=0; i<size; i++)
		{
			System.arraycopy(current, 0, previous, 0, 6);//assumes there is a current.
			vpi.getSegment(i,current);
			int type=vpi.getSegmentType(i);
						
			aIns=previous[0]<=xmax;
			bIns=current[0]<=xmax;
		
			if(aIns!=bIns)
			{
				// Linear interpolation to x = xmax; e.g. previous (0,0), current (10,10), xmax 5
				// gives y = 0 + 10*5/10 = 5, the point (5,5). The divisor cannot be zero here
				// because the two x values lie on opposite sides of xmax.
				previous[1]=previous[1] + ((current[1]-previous[1])*(xmax-previous[0])/(current[0]-previous[0]));
				// previous is overwritten with the crossing point, which does not disturb later
				// steps because the next pass copies current over it.
				previous[0]=xmax;
				scrath.add(-1, previous); //dont want a moveto here... (since its a line going out)
			}
		
			if(bIns)
			{
				scrath.add(type, current);
			}
		}

		vpi = scrath;
		scrath = new VectorPathIterator(); //create next iterator. 
		//clip vs. left
		size = vpi.getSize();
		if(size==0)
			return null;
		vpi.getSegment(size-1, current);
		
		for(int i=0; i<size; i++)
		{
			System.arraycopy(current, 0, previous, 0, 6);
			vpi.getSegment(i,current);
			int type = vpi.getSegmentType(i);
						
			aIns=previous[0]>=xmin;
			bIns=current[0]>=xmin;
		
			if(aIns!=bIns)
			{
				previous[1]=previous[1] + ((current[1]-previous[1])*(xmin-previous[0])/(current[0]-previous[0]));
				previous[0]=xmin;
				scrath.add(type, previous);
			}
		
			if(bIns)
			{
				scrath.add(type, current);
			}
			
		}
		
		vpi = scrath; 
		scrath = new VectorPathIterator();
		//clip all on bottom side
		//get last point.
		size = vpi.getSize();
		if(size==0)
			return null;
		vpi.getSegment(size-1,current);
		
		for(int i=0; i<size; i++)
		{
			System.arraycopy(current, 0, previous, 0, 6);
			vpi.getSegment(i,current);
			int type = vpi.getSegmentType(i);
			
			aIns=previous[1]<=ymax;
			bIns=current[1]<=ymax;
		
			if(aIns!=bIns)
			{
				previous[0]=previous[0] + ((current[0]-previous[0])*(ymax-previous[1])/(current[1]-previous[1]));
				previous[1]=ymax;
				scrath.add(type, previous);
			}
		
			if(bIns)
			{
				scrath.add(type, current);
			}
		}
		
		vpi = scrath; 
		scrath = new VectorPathIterator();
		//last point again.
		//clip vs. top side
		size = vpi.getSize();
		if(size==0)
			return null;
		vpi.getSegment(size-1, current);
	
		for(int i=0; i<size; i++)
		{
			System.arraycopy(current, 0, previous, 0, 6);
			vpi.getSegment(i,current);
			int type = vpi.getSegmentType(i);
		
			aIns=previous[1]>=ymin;
			bIns=current[1]>=ymin;
		
			if(aIns!=bIns)
			{
				previous[0]=previous[0] + ((current[0]-previous[0])*(ymin-previous[1])/(current[1]-previous[1]));
				previous[1]=ymin;
				scrath.add(-1, previous); //we dont want a moveto for the first line-out point
			}
		
			if(bIns)
			{
				scrath.add(type, current);
			}
		}
		
		vpi = scrath; 
		scrath = new VectorPathIterator();
		GeneralPath np = new GeneralPath();
		np.append(vpi, false);
		return np;
	}
	
	/**
	 * Same comparison with a tolerance of 0.001 on every coordinate.
	 */
	public static boolean shapesEqual(Shape obj1, Shape obj2)
	{
		return shapesEqual(obj1,obj2,0.001);
	}
	
	/**
	 * Paths are equal only with the same winding rule, the same segment types in the same order,
	 * the same segment count, and every coordinate within threshold; the same outline started at
	 * another point or traced the other way counts as different.
	 */
	public static boolean shapesEqual(Shape obj1, Shape obj2, double threshold)
	{
		PathIterator p1 = obj1.getPathIterator(null);
		PathIterator p2 = obj2.getPathIterator(null);

		if(p1.getWindingRule()!=p2.getWindingRule())
			return false;
		
		double [] c1 = new double[6];
		double [] c2 = new double[6];
		
		while(!p1.isDone() && !p2.isDone())
		{
			int t1 = p1.currentSegment(c1);
			int t2 = p2.currentSegment(c2);
			
			if(t1!=t2)
				return false;
			
			// All six slots are compared, but slots a segment does not fill keep values from
			// earlier segments, and those were already found within threshold, so they never cause
			// a false mismatch.
			if(!coordinatesEqual(c1,c2,threshold))
				return false;
			p1.next();
			p2.next();	
		}
		
		if(p1.isDone()!=p2.isDone())
			return false;
		
		return true;
	}
	
	private static boolean coordinatesEqual(double [] c1, double [] c2, double threshold)
	{
		for(int i=0; i<c1.length; i++)
			if(Math.abs(c1[i]-c2[i])>threshold)
				return false;
		return true;
	}
	
	
	/**
	 * Untransformed orientation test.
	 */
	public static boolean isClockwise(Shape shape)
	{
		return isClockwise(shape, null);
	}
	
	/**
	 * Slides a window over the last three end points (curve control points ignored) and adds the
	 * sign of each turn's cross product. E.g. (0,0),(10,0),(10,10) gives z = 10*10 - 0*0 = 100,
	 * adding 1; the result is true only when negative turns outnumber positive ones.
	 */
	public static boolean isClockwise(Shape shape, AffineTransform transform)
	{
		PathIterator iterator = shape.getPathIterator(transform);
		float [] data = new float[6];
		int count=0;
		Point2D.Float [] points = new Point2D.Float[3];
		while(!iterator.isDone())
		{
			int segmentType = iterator.currentSegment(data);			
			if(segmentType==PathIterator.SEG_CLOSE)
			{
				// Clearing the window at a close means turns at the closing vertex are not
				// counted; a MOVETO does not clear it, so turns spanning two subpaths are counted.
				points[0]=null;
				points[1]=null;
				points[2]=null;
			}
			else if(	segmentType==PathIterator.SEG_MOVETO
					||	segmentType==PathIterator.SEG_LINETO
					||	segmentType==PathIterator.SEG_QUADTO
					||	segmentType==PathIterator.SEG_CUBICTO)
			{
				//add next point
				float xp,yp;
				if(segmentType==PathIterator.SEG_LINETO || segmentType==PathIterator.SEG_MOVETO)
				{
					xp=data[0];
					yp=data[1];
				}
				else if(segmentType==PathIterator.SEG_QUADTO)
				{
					xp=data[2];
					yp=data[3];					
				}
				else
				{
					xp=data[4];
					yp=data[5];					
				}
				if(points[0]==null)
				{
					points[0]=new Point2D.Float(xp,yp);
				}
				else if(points[1]==null)
				{
					points[1]=new Point2D.Float(xp,yp);					
				}
				else if(points[2]==null)
				{
					points[2]=new Point2D.Float(xp,yp);
				}
				else
				{
					// Shifting with setLocation reuses the three point objects instead of
					// allocating new ones.
					points[0].setLocation(points[1]);		
					points[1].setLocation(points[2]);
					points[2].setLocation(xp,yp);
				}
				
				if(points[2]!=null)
				{
					double z = (points[1].getX()-points[0].getX())*(points[2].getY()-points[1].getY());
					z -= (points[1].getY()-points[0].getY())*(points[2].getX()-points[1].getX());
					if(z<0)
					{
						count--;
					}
					else if(z>0)
					{
						count++;
					}
				}
				
			}
			
			iterator.next();
		}
		return (count<0);
	}
}
