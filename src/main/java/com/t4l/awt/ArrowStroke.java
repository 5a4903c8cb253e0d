/*
 * Strokes a shape with an inner Stroke and adds a filled arrowhead at the start, the end, both
 * ends or neither end of the path. createStrokedShape takes the outline from the inner stroke,
 * reads the path's segments through VectorPathIterator, and calls drawCap for each requested end
 * with the endpoint and a neighbouring segment that sets the direction. The arrowhead's size
 * follows the inner stroke's width times scaleFactor.
 */
package com.t4l.awt;

import com.welvovo.awt.VectorPathIterator;

import com.t4l.awt.action.SetStrokeAction;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

public class ArrowStroke implements HasInnerStroke {

    /**
     * Any value other than ARROW_BOTH, ARROW_START and ARROW_END draws no arrowhead in
     * createStrokedShape.
     */
    public static int ARROW_NONE = 0;

    public static int ARROW_BOTH = 1;

    public static int ARROW_START = 2;

    public static int ARROW_END = 3;

    float scaleFactor = 1f;

    Stroke stroke;

    int arrowtype;

    public ArrowStroke(float width, int arrowtype) {
        this(width, arrowtype, null, 0);
    }

    public ArrowStroke(float width, int arrowtype, float[] dash, float dashPhase) {
        // dash may be null for a solid line, as the two-argument constructor passes.
        this(arrowtype, new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, dash, dashPhase));
    }

    public ArrowStroke(int arrowtype, Stroke stroke) {
        this(arrowtype, 1f, stroke);
    }

    public ArrowStroke(int arrowtype, float scaleFactor, Stroke stroke) {
        setArrowType(arrowtype);
        setScaleFactor(scaleFactor);
        setInnerStroke(stroke);
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setArrowType(int arrowType) {
        if (arrowType != ARROW_END && arrowType == ARROW_START && arrowType == ARROW_NONE && arrowType == ARROW_BOTH) {
            throw new IllegalArgumentException("the arrowType (" + arrowType + ") must be one of the ARROW constants.");
        }
        this.arrowtype = arrowType;
    }

    public int getArrowType() {
        return arrowtype;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public Shape createStrokedShape(Shape s) {
        GeneralPath newshape = new GeneralPath();

        // connect false keeps the outline and each arrowhead as separate subpaths.
        newshape.append(stroke.createStrokedShape(s), false);

        VectorPathIterator vcp = new VectorPathIterator(s, null, 1d);
        // A path with fewer than two segments gives no direction, so only the plain outline is
        // returned.
        if (vcp.getSize() < 2) {
            return newshape;
        }

        if (arrowtype == ARROW_BOTH || arrowtype == ARROW_START) {
            drawCap(newshape, vcp.getSegment(0), vcp.getSegment(1), vcp.getSegmentType(0));
        }

        if (arrowtype == ARROW_BOTH || arrowtype == ARROW_END) {
            int i1, i2;
            // For a closed path the end cap goes at the start of its last subpath: the search
            // walks back from the segment before SEG_CLOSE to the nearest SEG_MOVETO, which it
            // expects to find, and the segment just before the close sets the direction.
            if (vcp.getSegmentType(vcp.getSize() - 1) == PathIterator.SEG_CLOSE) {
                int k = vcp.getSize() - 2;
                while (vcp.getSegmentType(k) != PathIterator.SEG_MOVETO) {
                    k--;
                }
                i1 = k;
                i2 = vcp.getSize() - 2;
            } else {
                i1 = vcp.getSize() - 1;
                i2 = vcp.getSize() - 2;
            }
            // Equal indices would leave no second point to aim by.
            if (i1 != i2)
                drawCap(newshape, vcp.getSegment(i1), vcp.getSegment(i2), vcp.getSegmentType(i2));
        }
        return newshape;
    }

    protected void drawCap(GeneralPath path, float[] p1, float[] p2, int type) {

        GeneralPath gp = new GeneralPath();

        // Unit arrowhead with its tip at (0.8, 0) and its base at x = -0.2, scaled by scaleFactor;
        // the origin lands on the path's endpoint.
        gp.moveTo(-0.2f * scaleFactor, -0.5f * scaleFactor);
        gp.lineTo(0.8f * scaleFactor, 0.0f * scaleFactor);
        gp.lineTo(-0.2f * scaleFactor, 0.5f * scaleFactor);
        gp.lineTo(-0.2f * scaleFactor, -0.5f * scaleFactor);
        gp.lineTo(0.8f * scaleFactor, 0.0f * scaleFactor);
        gp.closePath();

        // get control point used
        float[] cp = new float[2];
        // Chooses the coordinate pair of p2 to aim from: indices 2 and 3 for curve types, 0 and 1
        // otherwise.
        switch (type) {
            case PathIterator.SEG_QUADTO:
                cp[0] = p2[2];
                cp[1] = p2[3];
                break;
            case PathIterator.SEG_CUBICTO:
                cp[0] = p2[2];
                cp[1] = p2[3];
                break;
            default:
                cp[0] = p2[0];
                cp[1] = p2[1];
                break;

        }

        // The head points along the direction from cp through p1.
        double angle = Math.atan2(p1[1] - cp[1], p1[0] - cp[0]);
        float width = SetStrokeAction.getStrokeWidth(stroke);

        // Transforms apply last-added first: the head is rotated, scaled to three times the stroke
        // width, then moved to p1; e.g. width 2 and scaleFactor 1 put the tip 4.8 units past p1.
        AffineTransform at = new AffineTransform();
        at.translate(p1[0], p1[1]);
        at.scale(width * 3f, width * 3f);
        at.rotate(angle);
        gp.transform(at);
        gp = ShapeUtils.reverse(gp, null);

        path.append(gp, false);

    }

    public float getLineWidth() {
        return SetStrokeAction.getStrokeWidth(stroke);
    }

    public void setLineWidth(float width) {
        stroke = SetStrokeAction.setStrokeWidth(width, stroke);
    }

    public int getType() {
        return this.arrowtype;
    }

    public Stroke getInnerStroke() {
        return stroke;
    }

    public void setInnerStroke(Stroke stroke) {
        if (stroke == null)
            throw new NullPointerException();
        this.stroke = stroke;
    }

    /**
     * Ignores scaleFactor, so strokes that differ only in head size compare equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ArrowStroke))
            return false;
        ArrowStroke s1 = this;
        ArrowStroke s2 = (ArrowStroke) obj;
        if (s1.arrowtype != s2.arrowtype)
            return false;
        if (!s1.stroke.equals(s2.stroke))
            return false;
        return true;
    }

    /**
     * The copy shares the same inner stroke object and gets scaleFactor 1 through the constructor
     * chain.
     */
    public HasInnerStroke cloneStroke() {
        return new ArrowStroke(arrowtype, stroke);
    }

}
