/*
 * Holds how a rectangle of source image coordinates is drawn into a destination, given as four
 * corner points (which need not form an axis-aligned rectangle) plus an integer output size. The
 * constructors start with an untransformed mapping; callers then move or reshape the corners,
 * resize the output, or change the image region. Every setter compares against the stored value
 * and returns true only if something actually changed, and the combined setters report true if any
 * part changed. Getters copy values into a caller-supplied or new object, so callers never hold
 * the internal points or rectangle.
 */
package com.t4l.raster.looks;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class LookRenderingInfo
{
    /**
     * True when either dimension is below 0.01, including negative sizes; for example a 5 by 0.005
     * region counts as trivial.
     */
    public static boolean isTrivial(final Rectangle2D b)
    {
        return (b.getWidth() < 0.01) || (b.getHeight() < 0.01);
    }

    /**
     * destination points where the corners of the image are to be drawn.
     */
    private final Point2D topLeft = new Point2D.Double(), topRight = new Point2D.Double(),
            bottomLeft = new Point2D.Double(), bottomRight = new Point2D.Double();

    /** desired image size. */
    private int width, height;

    /**
     * image coordinates (x,y,w,h) of the portion of the image needed.
     */
    Rectangle2D imageBounds = new Rectangle2D.Double();

    /**
     * The corners form a rectangle at the origin with the same size as the image region, so the
     * image is drawn without scaling. The size is rounded half-up: 99.6 becomes 100 and 99.4
     * becomes 99. A size that rounds to 0 leaves the field at 0 without an exception, because
     * setWidth checks equality with the initial 0 before it rejects zero.
     */
    public LookRenderingInfo(final double x, final double y, final double width, final double height)
    {
        setImageBounds(x, y, width, height);
        setCorners(0, 0, width, height);
        setWidth((int)((width) + 0.5));
        setHeight((int)((height) + 0.5));
    }

    public LookRenderingInfo(final Rectangle2D r)
    {
        this(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Goes through the getters, which return fresh copies, so the new instance shares no point or
     * rectangle objects with info.
     */
    public LookRenderingInfo(final LookRenderingInfo info)
    {
        setBottomLeft(info.getBottomLeft());
        setBottomRight(info.getBottomRight());
        setTopLeft(info.getTopLeft());
        setTopRight(info.getTopRight());
        setImageBounds(info.getImageBounds());
        setWidth(info.getWidth());
        setHeight(info.getHeight());
    }

    @Override
    public Object clone()
    {
        return new LookRenderingInfo(this);
    }
    
/**
 * Mean of the four corner x values; corners at x = 0, 10, 0, 10 give 5.
 */
public double getCenterX(){
    return (topLeft.getX()+topRight.getX()+bottomLeft.getX()+bottomRight.getX())/4;
}
/**
 * Moves every corner by the same offset, so the shape is kept. Unlike the setters, it does not
 * report whether anything changed.
 */
public void translateCorners(double dx,double dy){
    topLeft.setLocation(topLeft.getX()+dx,topLeft.getY()+dy);
    topRight.setLocation(topRight.getX()+dx,topRight.getY()+dy);
    bottomLeft.setLocation(bottomLeft.getX()+dx,bottomLeft.getY()+dy);
    bottomRight.setLocation(bottomRight.getX()+dx,bottomRight.getY()+dy);
}
public double getCenterY(){
    return (topLeft.getY()+topRight.getY()+bottomLeft.getY()+bottomRight.getY())/4;
}
    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * The equality test comes first, so passing the current value returns false even when it is 0.
     * Any other zero is rejected, while negative values are accepted.
     */
    public boolean setWidth(final int w)
    {
        if (w == width)
            return false;

        if (w == 0)
            throw new IllegalArgumentException();

        width = w;
        return true;
    }

    public boolean setHeight(final int h)
    {
        if (h == height)
            return false;

        if (h == 0)
            throw new IllegalArgumentException();

        height = h;
        return true;
    }

    public boolean setSize(final int width, final int height)
    {
        // Both setters always run, so the height is updated even when the width is unchanged. If
        // setHeight throws, the new width has already been stored.
        boolean returnValue = false;
        if (setWidth(width))
            returnValue = true;

        if (setHeight(height))
            returnValue = true;
        return returnValue;
    }

    public boolean setCorners(final Rectangle2D r)
    {
        return setCorners(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Builds an axis-aligned rectangle of corners; x=10, y=20, width=30, height=40 gives topLeft
     * (10,20), topRight (40,20), bottomLeft (10,60), bottomRight (40,60).
     */
    public boolean setCorners(final double x, final double y, final double width, final double height)
    {
        boolean returnValue = false;
        if (setTopLeft(x, y))
            returnValue = true;

        if (setTopRight(x + width, y))
            returnValue = true;

        if (setBottomLeft(x, y + height))
            returnValue = true;

        if (setBottomRight(x + width, y + height))
            returnValue = true;

        return returnValue;
    }

    public boolean setImageBounds(final double x, final double y, final double width, final double height)
    {
        // Exact double comparison; any difference, however small, counts as a change.
        if ((imageBounds.getX() == x) && (imageBounds.getY() == y) && (imageBounds.getWidth() == width)
                && (imageBounds.getHeight() == height))
            return false;

        imageBounds.setFrame(x, y, width, height);

        // A zero-sized region is still stored; it only triggers a message and a stack trace on
        // standard error.
        if ((width == 0.0) || (height == 0.0))
        {
            System.err.println("setImageBounds( " + x + ", " + y + ", " + width + ", " + height + " )");
            Thread.dumpStack();
        }
        return true;
    }

    public boolean setImageBounds(final Rectangle2D r)
    {
        return setImageBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public Rectangle2D getImageBounds()
    {
        return getImageBounds(null);
    }

    /**
     * Copies the stored region into dest, or into a new rectangle when dest is null, and returns
     * that object.
     */
    public Rectangle2D getImageBounds(Rectangle2D dest)
    {
        if (dest == null)
            dest = new Rectangle2D.Double();

        dest.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), imageBounds.getHeight());

        return dest;
    }

    public Rectangle getCornerBounds()
    {
        return getCornerBounds(null);
    }

    public Rectangle getCornerBounds(Rectangle dest)
    {
        if (dest == null)
            dest = new Rectangle();

        // Starting from a zero-sized box at topLeft and adding the other three corners gives the
        // smallest box containing all four, whatever their order or rotation.
        dest.setFrame(topLeft.getX(), topLeft.getY(), 0, 0);
        dest.add(topRight);
        dest.add(bottomLeft);
        dest.add(bottomRight);

        return dest;

    }

    public Rectangle2D getCornerBounds2D()
    {
        return getCornerBounds2D(null);
    }

    /**
     * Same bounding box as getCornerBounds but with double precision; corners (0,5), (5,0), (10,5)
     * and (5,10) give x=0, y=0, width=10, height=10.
     */
    public Rectangle2D getCornerBounds2D(Rectangle2D dest)
    {
        if (dest == null)
            dest = new Rectangle2D.Double();

        dest.setFrame(topLeft.getX(), topLeft.getY(), 0, 0);
        dest.add(topRight);
        dest.add(bottomLeft);
        dest.add(bottomRight);

        return dest;

    }

    /**
     * Holds the instance lock across all four updates, so other synchronized corner accessors
     * cannot observe a partly updated set of corners.
     */
    public synchronized boolean setCorners(final Point2D topLeft, final Point2D topRight, final Point2D bottomLeft,
            final Point2D bottomRight)
    {
        boolean returnValue = false;

        if (setTopLeft(topLeft))
            returnValue = true;

        if (setTopRight(topRight))
            returnValue = true;

        if (setBottomLeft(bottomLeft))
            returnValue = true;

        if (setBottomRight(bottomRight))
            returnValue = true;
        return returnValue;
    }

    public synchronized Point2D getTopLeft()
    {
        return getTopLeft(null);
    }

    public synchronized Point2D getTopRight()
    {
        return getTopRight(null);
    }

    public synchronized Point2D getBottomLeft()
    {
        return getBottomLeft(null);
    }

    public synchronized Point2D getBottomRight()
    {
        return getBottomRight(null);
    }

    /**
     * Copies topLeft into p, or into a new point when p is null; changing the result does not move
     * the corner.
     */
    public synchronized Point2D getTopLeft(Point2D p)
    {
        if (p == null)
            p = new Point2D.Double();
        p.setLocation(topLeft);
        return p;
    }

    public synchronized Point2D getTopRight(Point2D p)
    {
        if (p == null)
            p = new Point2D.Double();
        p.setLocation(topRight);
        return p;
    }

    public synchronized Point2D getBottomLeft(Point2D p)
    {
        if (p == null)
            p = new Point2D.Double();
        p.setLocation(bottomLeft);
        return p;
    }

    public synchronized Point2D getBottomRight(Point2D p)
    {
        if (p == null)
            p = new Point2D.Double();
        p.setLocation(bottomRight);
        return p;
    }

    public synchronized boolean setTopLeft(final Point2D newTopLeft)
    {
        return setTopLeft(newTopLeft.getX(), newTopLeft.getY());
    }

    public synchronized boolean setTopLeft(final double x, final double y)
    {
        // Returns false without writing when the point is already at exactly these coordinates, so
        // callers can skip work when nothing moved.
        if ((topLeft.getX() == x) && (topLeft.getY() == y))
            return false;

        topLeft.setLocation(x, y);
        return true;
    }

    public synchronized boolean setTopRight(final Point2D newTopRight)
    {
        return setTopRight(newTopRight.getX(), newTopRight.getY());
    }

    public synchronized boolean setTopRight(final double x, final double y)
    {
        if ((topRight.getX() == x) && (topRight.getY() == y))
            return false;

        topRight.setLocation(x, y);
        return true;
    }

    public synchronized boolean setBottomLeft(final Point2D newBottomLeft)
    {
        return setBottomLeft(newBottomLeft.getX(), newBottomLeft.getY());
    }

    public synchronized boolean setBottomLeft(final double x, final double y)
    {
        if ((bottomLeft.getX() == x) && (bottomLeft.getY() == y))
            return false;

        bottomLeft.setLocation(x, y);
        return true;
    }

    public synchronized boolean setBottomRight(final Point2D newBottomRight)
    {
        return setBottomRight(newBottomRight.getX(), newBottomRight.getY());
    }

    public synchronized boolean setBottomRight(final double x, final double y)
    {
        if ((bottomRight.getX() == x) && (bottomRight.getY() == y))
            return false;

        bottomRight.setLocation(x, y);
        return true;
    }

    @Override
    public String toString()
    {
        // Corners are printed as plain (x, y) pairs through the helper below, and the image region
        // is printed through the rectangle's own toString.
        return "LookRenderingInfo[ topLeft = " + toString(topLeft) + ", topRight = " + toString(topRight)
                + ", bottomLeft = " + toString(bottomLeft) + ", bottomRight = " + toString(bottomRight) + ", width = "
                + width + ", height = " + height + ", imageBounds = " + imageBounds + "]";
    }

    private String toString(final Point2D p)
    {
        return "(" + p.getX() + ", " + p.getY() + ")";
    }
}
