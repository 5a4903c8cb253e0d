package com.t4l.visual.text;

import com.t4l.visual.VisualTextBox;
import com.welvovo.geom.TransformUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

/**
 * This class is used internally to represent the <code>Rectangle2D</code>
 * bounds of a TextBox, along with an <code>AffineTransform</code> which
 * can be applied to recover the visual, rotated rectangle.
 * A <code>TextBounds</code> object records the height
 * and width of the visual text box.
 * 
 * Internally, TextBounds represents the visual bounds of the text box
 * using three Point2D coordinates.  TextBounds uses the top-left corner
 * of the bounds as the coordinate system 0,0, so that width and height 
 * become:
 * 
 *    width = distance(topRight - topLeft)
 *    height = distance(bottomLeft - topLeft)
 *
 */
public class TextBounds
{ 
    /**
     * The three corners always form a parallelogram; the fourth corner is derived on demand by
     * getBottomRight, so only these three are ever moved or transformed.
     */
    final Point2D topLeft;
    final Point2D topRight;
    final Point2D bottomLeft;    
    
    /**
     * Cached lengths of the top and left edges; every method that moves a corner independently
     * must recompute them, while translate leaves them valid because it moves all corners equally.
     */
    double width;
    double height;
    
    public TextBounds(TextBounds b)
    {
        topLeft = (Point2D)b.topLeft.clone();
        topRight = (Point2D)b.topRight.clone();
        bottomLeft = (Point2D)b.bottomLeft.clone();
        
        width = b.width;
        height = b.height;
    }
    
    public TextBounds(VisualTextBox vtb)
    {
        this(vtb.getTextBox().getBounds(), vtb.getTransform());
    }
    
    public TextBounds(Rectangle2D r)
    {
        topLeft = new Point2D.Double(r.getMinX(), r.getMinY());
        topRight = new Point2D.Double(r.getMaxX(), r.getMinY());
        bottomLeft = new Point2D.Double(r.getMinX(), r.getMaxY());
        // Math.abs guards against a rectangle with negative width or height, so the cached sizes
        // are never negative even though the corners keep the given order.
        width = Math.abs(r.getWidth());
        height = Math.abs(r.getHeight());
    }
    public TextBounds(Rectangle2D untransformedBounds, AffineTransform transform)
    {
        this(untransformedBounds);
        // Transforming after building the axis-aligned corners recomputes width and height from
        // the transformed points, so a scaling transform changes the stored size.
        transform(transform);
    }
    
    /**
     * Get the maximum amount the TextBox can grow without violating the 
     * canvasBounds.  The SwingConstant passed as the direction parameter
     * is the edge of the <code>TextBounds</code> that is moved outward;
     * CENTER grows both the left and the right edge by the same amount.
     * Returns 0 if the moving edge is not already inside canvasBounds.
     */
    public synchronized double getMaximumGrowth (Rectangle2D canvasBounds, int direction) {
    	if (direction == SwingConstants.CENTER) 
        {    		
    		double left = getMaximumGrowth(canvasBounds, SwingConstants.LEFT);
    		double right = getMaximumGrowth(canvasBounds, SwingConstants.RIGHT);
    		// Growing from the center moves each side outward by the same amount, so the total
    		// growth is twice the smaller side's limit; for example 10 on the left and 4 on the
    		// right allow 8.
    		return 2*Math.min(left, right);
    	}
    	else 
        {
    		Point2D p1, p2;
    		double angle;
    		
    		if (direction == SwingConstants.LEFT)
            {
    			p1 = (Point2D)topLeft.clone();
    			p2 = (Point2D)bottomLeft.clone();
                // The angle points from the opposite edge toward the moving edge, so a positive
                // distance along it pushes that edge outward.
                angle = Math.atan2(topLeft.getY() - topRight.getY(), topLeft.getX() - topRight.getX());
    		}
    		else if (direction == SwingConstants.RIGHT)
    		{
    			p1 = (Point2D)topRight.clone();
    			p2 = getBottomRight ();
                angle = Math.atan2(topRight.getY() - topLeft.getY(), topRight.getX() - topLeft.getX());
    		}
    		else if (direction == SwingConstants.TOP)
    		{
    			p1 = (Point2D)topLeft.clone();
    			p2 = (Point2D)topRight.clone();
                angle = Math.atan2(topLeft.getY() - bottomLeft.getY(), topLeft.getX() - bottomLeft.getX());
    		}
    		else if (direction == SwingConstants.BOTTOM)
            {
    			p1 = (Point2D)bottomLeft.clone();
    			p2 = getBottomRight ();
    			angle = Math.atan2(bottomLeft.getY() - topLeft.getY(), bottomLeft.getX() - topLeft.getX());
    		}
    		else 
            {
    			throw new IllegalArgumentException("direction must be one of the SwingConstants: TOP, LEFT, RIGHT or BOTTOM");
    		}
    		
    		// The bisection assumes growth zero is valid; if an endpoint already lies outside, no
    		// positive distance can be found.
    		if (!canvasBounds.contains(p1) || !canvasBounds.contains(p2)) {
    			return 0;
    		}
    		
    		
    		double min = 0;
    		// The larger canvas dimension serves as an upper bound; the result is accurate to
    		// within 0.05 and errs on the small side, since min only ever holds a distance known
    		// to fit.
    		double max = Math.max(canvasBounds.getWidth(), canvasBounds.getHeight());
    		
    		Point2D newP1 = new Point2D.Double ();
    		Point2D newP2 = new Point2D.Double ();
    		
    		while (max-min > .05)
            {
    			double t = (max+min)/2;
    			newP1.setLocation(p1.getX()+Math.cos(angle)*t, p1.getY()+Math.sin(angle)*t);
    			newP2.setLocation(p2.getX()+Math.cos(angle)*t, p2.getY()+Math.sin(angle)*t);
				if (canvasBounds.contains(newP1) && canvasBounds.contains(newP2)) {
					min = t;
				}
    			else {
    				max = t;
    			}
    		}
    		
    		return min;
    	}   	
    }
    
    /**
     * Returns how far the box must move upward for both bottom corners to
     * lie inside canvasBounds, or 0 if the top edge is not inside canvasBounds.
     */
    public synchronized double getRequestedUpwardGrowth (Rectangle2D canvasBounds) {
        if (!canvasBounds.contains(topLeft) || !canvasBounds.contains(topRight)) {
            return 0;
        }
        
        Point2D p1 = new Point2D.Double(bottomLeft.getX(), bottomLeft.getY());
        Point2D p2 = getBottomRight();
        // The angle points from the bottom edge toward the top edge, which is the direction
        // moveUpwards uses.
        double angle = Math.atan2(topLeft.getY() - bottomLeft.getY(), topLeft.getX() - bottomLeft.getX());
        double distanceForP1 = getDistanceToPushInsideRectangle(p1, angle, canvasBounds);
        double distanceForP2 = getDistanceToPushInsideRectangle(p2, angle, canvasBounds);
        // Both bottom corners must end up inside, so the larger required push wins.
        return Math.max(distanceForP1, distanceForP2);
    }
    
    private double getDistanceToPushInsideRectangle (Point2D p, double angle, Rectangle2D r) {
        if (r.contains(p)) {
            return 0;
        }
        double min = 0;
        // The search is capped at the smaller canvas dimension, so a point needing a longer push
        // reports that cap less at most the 0.25 tolerance.
        double max = Math.min(r.getWidth(), r.getHeight());
        
        while (max-min > .25) {
            double t = (max+min)/2;
            double x = p.getX() + t*Math.cos(angle);
            double y = p.getY() + t*Math.sin(angle);
            if (r.contains(x, y)) {
                max = t;
            }
            else {
                min = t;
            }
        }
        // Returns min, the last distance found not to reach the inside, so the result can fall
        // short of the required push by up to 0.25.
        return min;
    }
    
    /**
     * A convenience method for keeping the bounds inside the canvas when text
     * is added.  It returns the maximum width that the text box can have,
     * while still remaining inside the canvasBounds
     */
    public synchronized double getMaximumWidth (Rectangle2D canvasBounds) {
        // determine independently the maximum span allowed by the top 
        // edge and by the bottom edge of the text box
        double ax = topRight.getX() - topLeft.getX();
        double bx = topLeft.getX();
        double ay = topRight.getY() - topLeft.getY();
        double by = topLeft.getY();
        // The bottom edge is parallel to the top edge but may cross the canvas at different
        // points, so both spans are computed and the smaller one limits the width.
        double maxWidthBasedOnTopEdge = getMaximumSpan(ax, bx, ay, by, canvasBounds);
        
        Point2D bottomRight = getBottomRight();
        ax = bottomRight.getX() - bottomLeft.getX();
        bx = bottomLeft.getX();
        ay = bottomRight.getY() - bottomLeft.getY();
        by = bottomLeft.getY();
        double maxWidthBasedOnBottomEdge = getMaximumSpan(ax, bx, ay, by, canvasBounds);
        return Math.min(maxWidthBasedOnTopEdge, maxWidthBasedOnBottomEdge);
    }
    
    /**
     * Use parameterized equations of rectangle and line to find the maximum 
     * span of the parameterized line that has both its endpoints still in the
     * rectangle.  For the parameterized equations:
     * line: (x, y) = (t*ax + bx, t*ay + by)
     * rectangle: (x, y) = (canvasBounds.getMinX() ... canvasBounds.getMaxX(), 
     * canvasBounds.getMinY() ... canvasBounds.getMaxY())
     */
    private double getMaximumSpan (double ax, double bx, double ay, double by, Rectangle2D canvasBounds) {
        double[] distances = new double[2];
        int dCtr = 0;
        // Nearly horizontal or nearly vertical lines skip the matching intersection to avoid
        // dividing by a value near zero.
        if (Math.abs(ay) > .001) {
            double t1 = (canvasBounds.getMinY() - by)/ay;
            double t2 = (canvasBounds.getMaxY() - by)/ay;
            
            double x1 = t1*ax+bx;
            double y1 = t1*ay+by;
            double x2 = t2*ax+bx;
            double y2 = t2*ay+by;
            
            // Distance between where the line meets the top and bottom canvas edges; with ay = 1,
            // ax = 0 and a canvas from y = 0 to y = 100, this is 100.
            distances[dCtr++] = Point2D.distance(x1, y1, x2, y2); 
        }
        if (Math.abs(ax) > .001) {
            double t1 = (canvasBounds.getMinX() - bx)/ax;
            double t2 = (canvasBounds.getMaxX() - bx)/ax;
            
            double x1 = t1*ax+bx;
            double y1 = t1*ay+by;
            double x2 = t2*ax+bx;
            double y2 = t2*ay+by;
            distances[dCtr++] = Point2D.distance(x1, y1, x2, y2); 
        }
        if (dCtr == 0) {
            // Only reached when both components are at most 0.001, meaning the edge has
            // essentially zero length.
            throw new IllegalStateException();
        }
        double min = distances[0];
        for (int a = 1; a < dCtr; a++) {
            if (distances[a] < min) {
               min = distances[a]; 
            }
        }
        return min;
    }    
    
    
    /**
     * Move the text box upward by height units
     * @param height
     */
    public synchronized void moveUpwards (double height) {
        // Moving along the left edge's direction keeps a rotated box rotated; moving along plain
        // negative y would not.
        double angle = Math.atan2(topLeft.getY() - bottomLeft.getY(), topLeft.getX() - bottomLeft.getX());
        topLeft.setLocation(topLeft.getX()+Math.cos(angle)*height, topLeft.getY()+Math.sin(angle)*height);
        topRight.setLocation(topRight.getX()+Math.cos(angle)*height, topRight.getY()+Math.sin(angle)*height);
        bottomLeft.setLocation(bottomLeft.getX()+Math.cos(angle)*height, bottomLeft.getY()+Math.sin(angle)*height);
        
        width = topRight.distance(topLeft);
        this.height = bottomLeft.distance(topLeft);        
    }
    
    /**
     * Determine if the visual bounds of the <code>TextBounds</code> exceed
     * the rectangle r, with a small tolerance.
     */
    public synchronized boolean exceeds (Rectangle2D r) {
        Rectangle2D myBounds = getBounds ();

        // enlarge r slightly so that rounding errors do not count as exceeding
        Rectangle2D roundedBounds = new Rectangle2D.Double(r.getMinX() - .0001, r.getMinY() - .0001,
                                                     r.getWidth() + .0002, r.getHeight() + .0002);
        // Equality is checked separately because contains treats a rectangle on the border as not
        // contained.
        if (!roundedBounds.contains(myBounds) && !roundedBounds.equals(myBounds)) {
            return true;
        }
        return false;             
    }
    
    public synchronized boolean exceeds (double width, double height) {
    	Rectangle2D r = getBounds();
    	// The small tolerance keeps rounding errors in the rotated bounds from counting as
    	// exceeding.
    	return r.getWidth() - .00001 > width || r.getHeight() - .00001 > height;
    }
    
    public synchronized boolean translateToFitInside (Rectangle2D canvasBounds) {
        Rectangle2D myBounds = getBounds();
        double dx;
        if (myBounds.getMaxX() > canvasBounds.getMaxX()) {
            // When the box is wider than the canvas, only the right edge is aligned, so the box
            // can still stick out on the left.
            dx = canvasBounds.getMaxX() - myBounds.getMaxX();
        }
        else if (myBounds.getMinX() < canvasBounds.getMinX()) {
            dx = canvasBounds.getMinX() - myBounds.getMinX();
        }
        else {
            dx = 0;
        }
        
        double dy;
        if (myBounds.getMaxY() > canvasBounds.getMaxY()) {
            dy = canvasBounds.getMaxY() - myBounds.getMaxY();
        }
        else if (myBounds.getMinY() < canvasBounds.getMinY()) {
            dy = canvasBounds.getMinY() - myBounds.getMinY();
        }
        else {
            dy = 0;
        }
        translate(dx, dy);
        // Reports whether a noticeable move happened; shifts below 0.001 count as none.
        return Math.abs(dx) > .001 || Math.abs(dy) > .001;
    }
    
    
    public synchronized void translate (double dx, double dy) {
        if (Double.isInfinite(dx) || Double.isNaN(dx)) {
            throw new IllegalArgumentException("dx = " + dx);
        }
        if (Double.isInfinite(dy) || Double.isNaN(dy)) {
            throw new IllegalArgumentException("dy = " + dy);
        }
        topLeft.setLocation(topLeft.getX()+dx, topLeft.getY()+dy);
        topRight.setLocation(topRight.getX()+dx, topRight.getY()+dy);
        bottomLeft.setLocation(bottomLeft.getX()+dx, bottomLeft.getY()+dy);
    }
    
    /**
     * @return Returns the height.
     */
    public synchronized double getHeight() {
        return height;
    }
    /**
     * @return Returns the width.
     */
    public synchronized double getWidth() {
        return width;
    }
    
    public synchronized void install (VisualTextBox target) {

        // The untransformed rectangle has the box's real size at the top-left corner, so the
        // transform only needs to rotate or skew it onto the three stored corners.
        Rectangle2D r = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), width, height);
        
        AffineTransform tx = TransformUtils.createAffineTransform(r.getMinX(), r.getMinY(),
                r.getMaxX(), r.getMinY(), r.getMinX(), r.getMaxY(),
                topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(), bottomLeft.getX(), bottomLeft.getY());
                
        target.setUntransformedBounds(r);
        target.setTransform(tx);
    }
    
    public synchronized boolean isDimensionChange (VisualTextBox target) {
        Rectangle2D r1 = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), width, height);
        Rectangle2D r2 = target.getUntransformedBounds();
        return Math.abs(r1.getWidth()-r2.getWidth()) > .01 || Math.abs(r1.getHeight() - r2.getHeight()) > .01;
    }
    
    
    public synchronized void transform (AffineTransform transform) {
        transform.transform(topLeft, topLeft);
        transform.transform(topRight, topRight);
        transform.transform(bottomLeft, bottomLeft);
        
        width = topRight.distance(topLeft);
        height = bottomLeft.distance(topLeft);
    }
    
    public synchronized boolean setSize (double newWidth, double newHeight, int alignment) {
        // Each edge keeps its direction, so resizing preserves rotation and skew; only the edge
        // lengths change.
        double angle1 = Math.atan2(topRight.getY() - topLeft.getY(), topRight.getX() - topLeft.getX());
        double angle2 = Math.atan2(bottomLeft.getY() - topLeft.getY(), bottomLeft.getX() - topLeft.getX());
        Point2D newTopLeft = (Point2D)topLeft.clone();
        Point2D newTopRight = (Point2D)topRight.clone();
        Point2D newBottomLeft = (Point2D)bottomLeft.clone();
        
        if (alignment == SwingConstants.CENTER)
        {
            // Halves are summed separately to find the midpoint of the top edge, which stays fixed
            // for center alignment.
            Point2D topCenter = new Point2D.Double(topLeft.getX()/2 + topRight.getX()/2, 
                    topLeft.getY()/2 + topRight.getY()/2);
            newTopRight.setLocation(topCenter.getX() + newWidth/2*Math.cos(angle1), topCenter.getY()+newWidth/2*Math.sin(angle1));
            newTopLeft.setLocation(topCenter.getX() - newWidth/2*Math.cos(angle1), topCenter.getY()-newWidth/2*Math.sin(angle1));
            newBottomLeft.setLocation(newTopLeft.getX()+newHeight*Math.cos(angle2), newTopLeft.getY()+newHeight*Math.sin(angle2));
        }
        else if (alignment == SwingConstants.RIGHT)
        {
            newTopLeft.setLocation(topRight.getX()-newWidth*Math.cos(angle1), topRight.getY()-newWidth*Math.sin(angle1));            
            newBottomLeft.setLocation(newTopLeft.getX()+newHeight*Math.cos(angle2), newTopLeft.getY()+newHeight*Math.sin(angle2));
        }
        else if (alignment == SwingConstants.LEFT
                || alignment == SwingConstants.TOP || alignment == 3)
        {
            // TOP alignment, and 3, a justified text box's code, share LEFT behavior, keeping the
            // top-left corner fixed.
            newTopRight.setLocation(topLeft.getX()+newWidth*Math.cos(angle1), topLeft.getY()+newWidth*Math.sin(angle1));            
            newBottomLeft.setLocation(topLeft.getX()+newHeight*Math.cos(angle2), topLeft.getY()+newHeight*Math.sin(angle2));            
        }
        else 
        {
            throw new IllegalArgumentException("Unrecognized alignment: " + alignment);
        }
        
        // The change flag must be computed before the corners are overwritten, since the
        // comparison needs the old positions.
        boolean returnValue = !nearlyEquals(newTopLeft, topLeft) || 
                              !nearlyEquals(newTopRight, topRight) ||
                              !nearlyEquals(newBottomLeft, bottomLeft);
        topLeft.setLocation(newTopLeft);
        topRight.setLocation(newTopRight);
        bottomLeft.setLocation(newBottomLeft);

        width = topRight.distance(topLeft);
        height = bottomLeft.distance(topLeft);
        return returnValue;
    }
    private boolean nearlyEquals (Point2D p1, Point2D p2)
    {
        return Math.abs(p1.getX() - p2.getX()) < .001 &&
               Math.abs(p1.getY() - p2.getY()) < .001;
    }
    
    public synchronized Rectangle2D getBounds()
    {
        // A zero-sized rectangle at one corner grows through add to the axis-aligned box enclosing
        // all four corners.
        Rectangle2D r = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), 0, 0);
        r.add(topRight);
        r.add(bottomLeft);
        r.add(getBottomRight());
        
        return r;
    }
    
    protected synchronized Point2D getBottomRight ()
    {
        double dx = topRight.getX() - topLeft.getX();
        double dy = topRight.getY() - topLeft.getY();
        // In a parallelogram the bottom edge is the top edge shifted by the left edge, so adding
        // the top edge's offset to bottomLeft gives the fourth corner.
        return new Point2D.Double(bottomLeft.getX() + dx, bottomLeft.getY() + dy);
    }
    
    @Override
    public String toString() {
    	return "TL: (" + topLeft.getX() + ", " + topLeft.getY() + ")\n" +
    	"BL: (" + bottomLeft.getX() + ", " + bottomLeft.getY() + ")\n" +
    	"BR: (" + getBottomRight().getX() + ", " + getBottomRight().getY() + ")\n" +
    	"TR: (" + topRight.getX() + ", " + topRight.getY() + ")\n" +
    	"height: " + height + ", width: " + width;
    }
}
