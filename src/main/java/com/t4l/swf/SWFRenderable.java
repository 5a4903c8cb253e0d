/*
 * Base type for SWF pieces that report their bounds, paint into a Graphics2D and can be placed
 * with a coordinate transform, a color transform and a morph ratio. Width, height, centre and
 * integer bounds are all derived from getBounds2D.
 */
package com.t4l.swf;

import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** SWFRenderable
 *  A renderable SWF component
 */
abstract class SWFRenderable{
    public abstract Rectangle2D getBounds2D();

    public int getHeight(){
        Rectangle2D r = getBounds2D();
        // Adding .999 before truncating rounds up any fraction above .001: 10.2 gives 11, while
        // 10.0 stays 10.
        return (int)(r.getHeight() + .999);
    }

    public int getWidth(){
        Rectangle2D r = getBounds2D();
        return (int)(r.getWidth() + .999);
    }

    public Point2D getCenter(){
        Rectangle2D r = getBounds2D();
        return new Point2D.Double(r.getCenterX(),r.getCenterY());
    }

    /**
     * With topleft set, shifts drawing so the bounds' top-left corner lands at the graphics
     * origin, then undoes the shift so the caller's transform is left as it was.
     */
    public void paint(Graphics g, boolean topleft){
        Graphics2D g2 = (Graphics2D)g;
        double dx=0;
        double dy=0;
        if(topleft){
            Rectangle2D r = getBounds2D();
            dx = -r.getX();
            dy = -r.getY();
        }
        g2.translate(dx,dy);
        paint(g2);
        g2.translate(-dx, -dy);
    }

    public Rectangle getBounds(){
        return getBounds2D().getBounds();
    }

    public abstract void paint(Graphics2D g);

    abstract SWFRenderable place(FSCoordTransform tx, FSColorTransform ctx, float ratio);

    @Override
    public abstract Object clone();
}
