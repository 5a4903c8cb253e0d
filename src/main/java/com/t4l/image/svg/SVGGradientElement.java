/*
 * Turns an SVG linearGradient or radialGradient element into a java.awt.Paint, from either a DOM
 * Node or an XMLTag. The two entry points named get pick a builder by element name and turn any
 * exception into a null result. Each builder resolves its geometry attributes through
 * SVGUtils.parseUnit against the caller's rectangle and collects the stop children in child order.
 * It then builds one color per stop and one interval per gap between neighbouring stops, taken
 * from their offsets. When the gradient has no extent, the builder returns the last stop's plain
 * Color; otherwise it returns a GradientPaintExt for linear gradients or a
 * CircularGradientPaintExt for radial ones.
 */
package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SVGGradientElement {

    /**
     * Unit square shared by every call and used only to resolve stop offsets, so offsets do not
     * depend on the rect passed in; no code here modifies it.
     */
    private static final Rectangle2D UNIT = new Rectangle2D.Double(0, 0, 1, 1);

    /**
     * Generate a gradient paint for a given DOM tag
     */
    public static Paint get(Node tag, Rectangle2D rect) {

        // The element name alone chooses the builder; any other name falls through to the null
        // return below.
        String type = tag.getNodeName();

        // Any exception from a builder is swallowed and reaches the caller only as a null Paint.
        // This includes the IllegalArgumentException for a gradient without stop children and
        // anything thrown while parsing attributes.
        try {
            if (type.equals(SVGUtils.SVG_LINEAR_GRADIENT)) {
                return getLinearPaint(tag, rect);
            } else if (type.equals(SVGUtils.SVG_RADIAL_GRADIENT)) {
                return getRadialPaint(tag, rect);
            }

        } catch (Exception e) {
            return null;
        }

        // Reached only when the node name matches neither gradient name.
        return null;
    }

    /**
     * Builds a linear gradient from x1, y1, x2, y2 and the stop children of tag, or returns a
     * plain Color when both end points resolve to the same position. Throws
     * IllegalArgumentException when tag has no stop child, which get turns into null.
     */
    private static Paint getLinearPaint(Node tag, Rectangle2D rect) {
        // we are linear

        String x1 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_X1);
        String y1 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_Y1);
        String x2 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_X2);
        String y2 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_Y2);

        // Coordinates are resolved against rect, so the result depends on how SVGUtils.parseUnit
        // converts each value with the bounds supplied by the caller.
        double dx1 = SVGUtils.parseUnit(x1, rect, null);
        double dy1 = SVGUtils.parseUnit(y1, rect, null);

        double dx2 = SVGUtils.parseUnit(x2, rect, null);
        double dy2 = SVGUtils.parseUnit(y2, rect, null);

        // Only direct children whose node name equals the stop name are kept, in child order; text
        // nodes and other elements between stops fail the name test and are skipped.
        Vector xmlVector = new Vector();
        NodeList children = tag.getChildNodes();
        int l = children.getLength();

        for (int i = 0; i < l; i++) {
            Node t = children.item(i);

            if (t != null && t.getNodeName().equals(SVGUtils.SVG_ATTRIB_STOP)) {
                xmlVector.add(t);
            }
        }

        // At least one stop is required before either the solid-color case or the gradient case
        // can pick a color.
        if (xmlVector.size() == 0) {
            throw new IllegalArgumentException(
                "There are not enough color stops in the gradient");
        }

        Point2D startPoint = new Point2D.Double(dx1, dy1);
        Point2D endPoint = new Point2D.Double(dx2, dy2);

        // Point2D.equals compares coordinates, so this branch runs whenever both points resolve to
        // the same x and y, for example x1 = x2 = 0.5 and y1 = y2 = 0.5; the last stop's color is
        // then used as a solid fill.
        if (startPoint.equals(endPoint)) {
                // special case for gradient with no depth
                Node stop = (Node) xmlVector.get(xmlVector.size() - 1);

                String sc   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
                String so   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);

                // White is used when the stop gives no stop-color value.
                Color c = Color.white;

                if (sc != null) {
                    c = SVGUtils.parseColor(sc, c);
                }

                double opacity = 1.0;

                if (so != null) {
                    opacity = SVGUtils.parseUnit(so, rect, null);
                }

                // An opacity of exactly 1.0 leaves the parsed color as it is; any other value
                // except Double.MIN_VALUE is applied through setOpacity.
                if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                    c = SVGUtils.setOpacity(c, opacity);
                }

            // Color implements Paint, so a solid color can be returned where a gradient would
            // otherwise be.
            return c;
        }

        int stops = xmlVector.size();
        Color[] colors = new Color[stops];

        // the lengths of the steps between the stops, from the stops' offsets
        float[] I = new float[stops - 1];
        // Holds the offset of the previous stop. Its starting zero never enters a difference,
        // because the first stop has no gap before it.
        double lastOffset = 0;

        // Each pass fills colors[i] and, from the second stop on, I[i-1]. Offsets 0, 0.3 and 1.0
        // give I = {0.3, 0.7}. Offsets 0.2 and 0.6 give I = {0.4}, because the first offset only
        // serves as the base for the next difference.
        for (int i = 0; i < stops; i++) {
            Node stop = (Node) xmlVector.get(i);

            String sc =  SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
            String so =  SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);

            Color c = Color.white;

            if (sc != null) {
                c = SVGUtils.parseColor(sc, c);
            }

            double opacity = 1.0;

            if (so != null) {
                opacity = SVGUtils.parseUnit(so, rect, null);
            }

            if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                c = SVGUtils.setOpacity(c, opacity);
            }

            colors[i] = c;

            // a fraction or a percentage, read against a width of 1
            double offset = SVGUtils.parseUnit(SVGUtils.getValueFromTag(stop, null, SVGUtils.SVG_ATTRIB_OFFSET),
                UNIT, SVGUtils.SVG_ATTRIB_WIDTH);

            if (i > 0) {
                float interval = (float) (offset - lastOffset);

                // Equal or decreasing offsets would give a zero or negative step, so such a gap is
                // set to 0.1; offsets 0, 0.5 and 0.5 give I = {0.5, 0.1}.
                if (interval <= 0) {
                    interval = 0.1f;
                }

                I[i - 1] = interval;
            }
            // Updated after the interval is taken, using the stop's own offset rather than the
            // replacement 0.1, so the next gap is measured from where this stop actually sits.
            lastOffset = offset;
        }

        // The checks below only print messages to standard output; none of them changes the points
        // or arrays passed on.
        if (startPoint == null) {
            System.out.println("startpoint is null");
        }

        if (endPoint == null) {
            System.out.println("end point is null");
        }

        if (startPoint.equals(endPoint)) {
            System.out.println("start == end");
        }

        if (I == null) {
            System.out.println("I is null");
        }

        if (colors == null) {
            System.out.println("colors is null");
        }

        if (I.length != (colors.length - 1)) {
            System.out.println("I is too long");
        }

        if (colors.length < 2) {
            System.out.println("colors is less than 2");
        }

        return new GradientPaintExt(startPoint, endPoint, I, colors);
    }

    /**
     * Builds a circular gradient centred at cx, cy with radius r, given to
     * CircularGradientPaintExt as the centre plus a point on the circle. Returns the last stop's
     * Color when the radius leaves no distance between the two points.
     */
    private static Paint getRadialPaint(Node tag, Rectangle2D rect) {
        // create a circular gradient
        String cx = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_CX);
        String cy = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_CY);
        String r = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_R);

        // The centre and radius are all resolved against the same rect as the linear coordinates
        // would be.
        double dcx = SVGUtils.parseUnit(cx, rect, null);
        double dcy = SVGUtils.parseUnit(cy, rect, null);
        double dr = SVGUtils.parseUnit(r, rect, null);

        Vector xmlVector = new Vector();
        NodeList children = tag.getChildNodes();
        int l = children.getLength();

        for (int i = 0; i < l; i++) {
            Node t = children.item(i);

            if (t != null && t.getNodeName().equals(SVGUtils.SVG_ATTRIB_STOP)) {
                xmlVector.add(t);
            }
        }

        if (xmlVector.size() == 0) {
            throw new IllegalArgumentException(
                "There are not enough color stops in the gradient");
        }

        // The point on the circle lies r to the left of the centre on the same horizontal; for cx
        // = 50, cy = 50 and r = 20 it is (30, 50).
        Point2D outerPoint = new Point2D.Double(dcx - dr, dcy);
        Point2D centerPoint = new Point2D.Double(dcx, dcy);

        // The points match when subtracting dr leaves dcx unchanged, as with r = 0, and the last
        // stop's color then serves as a solid fill.
        if (outerPoint.equals(centerPoint)) {
                // special case for gradient with no depth
                Node stop = (Node) xmlVector.get(xmlVector.size() - 1);

                String sc   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
                String so   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);
                Color c = Color.white;

                if (sc != null) {
                    c = SVGUtils.parseColor(sc, c);
                }

                double opacity = 1.0;

                if (so != null) {
                    opacity = SVGUtils.parseUnit(so, rect, null);
                }

                if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                    c = SVGUtils.setOpacity(c, opacity);
                }

            return c;
        }

        int stops = xmlVector.size();
        Color[] colors = new Color[stops];

        // the lengths of the steps between the stops, from the stops' offsets
        float[] I = new float[stops - 1];
        double lastOffset = 0;

        // Stops are handled as in the linear builder: one color per stop in order, and gaps taken
        // from consecutive offsets, with any non-positive gap replaced by 0.1.
        for (int i = 0; i < stops; i++) {
            Node stop = (Node) xmlVector.get(i);

            String sc = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
            String so = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);

            Color c = Color.white;

            if (sc != null) {
                c = SVGUtils.parseColor(sc, c);
            }

            double opacity = 1.0;

            if (so != null) {
                opacity = SVGUtils.parseUnit(so, rect, null);
            }

            if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                c = SVGUtils.setOpacity(c, opacity);
            }

            colors[i] = c;

            // a fraction or a percentage, read against a width of 1
            double offset = SVGUtils.parseUnit(SVGUtils.getValueFromTag(stop, null, SVGUtils.SVG_ATTRIB_OFFSET),
                UNIT, SVGUtils.SVG_ATTRIB_WIDTH);

            if (i > 0) {
                float interval = (float) (offset - lastOffset);

                if (interval <= 0) {
                    interval = 0.1f;
                }

                I[i - 1] = interval;
            }
            lastOffset = offset;
        }

        // These checks only print messages to standard output and leave the result unchanged.
        if (outerPoint == null) {
            System.out.println("outerPoint is null");
        }

        if (centerPoint == null) {
            System.out.println("centerPoint is null");
        }

        if (outerPoint.equals(centerPoint)) {
            System.out.println("outerPoint(+" + outerPoint +
                ") == centerPoint(" + centerPoint + ")");
        }

        if (I == null) {
            System.out.println("I is null");
        }

        if (colors == null) {
            System.out.println("colors is null");
        }

        if (I.length != (colors.length - 1)) {
            System.out.println("I is too long");
        }

        if (colors.length < 2) {
            System.out.println("colors is less than 2");
        }

        // The argument order differs from the linear case: colors come before the intervals here.
        return new CircularGradientPaintExt(outerPoint, centerPoint, colors, I);
    }

    /**
     * Generate a gradient paint for a given XML tag
     */
    public static Paint get(XMLTag tag, Rectangle2D rect) {

        // XMLTag counterpart of the Node-based get, dispatching on getName() with the same null
        // result for unknown names or any exception.
        String type = tag.getName();

        try {
            if (type.equals(SVGUtils.SVG_LINEAR_GRADIENT)) {
                return getLinearPaint(tag, rect);
            } else if (type.equals(SVGUtils.SVG_RADIAL_GRADIENT)) {
                return getRadialPaint(tag, rect);
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Same steps as the Node-based linear builder, except that children are read through
     * getTagCount and getTag instead of a NodeList.
     */
    private static Paint getLinearPaint(XMLTag tag, Rectangle2D rect) {
        // we are linear

        String x1 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_X1);
        String y1 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_Y1);
        String x2 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_X2);
        String y2 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_Y2);

        double dx1 = SVGUtils.parseUnit(x1, rect, null);
        double dy1 = SVGUtils.parseUnit(y1, rect, null);

        double dx2 = SVGUtils.parseUnit(x2, rect, null);
        double dy2 = SVGUtils.parseUnit(y2, rect, null);

        Vector xmlVector = new Vector();

        // getTagCount is evaluated on every pass, and a null entry from getTag is skipped by the
        // test below.
        for (int i = 0; i < tag.getTagCount(); i++) {
            XMLTag t = tag.getTag(i);

            if (t != null && t.getName().equals(SVGUtils.SVG_ATTRIB_STOP)) {
                xmlVector.add(t);
            }
        }

        if (xmlVector.size() == 0) {
            throw new IllegalArgumentException(
                "There are not enough color stops in the gradient");
        }

        Point2D startPoint = new Point2D.Double(dx1, dy1);
        Point2D endPoint = new Point2D.Double(dx2, dy2);

        // When the end points coincide, the last stop child's color stands in for the gradient, as
        // in the Node version.
        if (startPoint.equals(endPoint)) {
                // special case for gradient with no depth
                XMLTag stop = (XMLTag) xmlVector.get(xmlVector.size() - 1);

                String sc   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
                String so   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);

                Color c = Color.white;

                if (sc != null) {
                    c = SVGUtils.parseColor(sc, c);
                }

                double opacity = 1.0;

                if (so != null) {
                    opacity = SVGUtils.parseUnit(so, rect, null);
                }

                if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                    c = SVGUtils.setOpacity(c, opacity);
                }

            return c;
        }

        int stops = xmlVector.size();
        Color[] colors = new Color[stops];

        // the lengths of the steps between the stops, from the stops' offsets
        float[] I = new float[stops - 1];
        double lastOffset = 0;

        // For offsets 0, 0.25 and 1, this loop gives I = {0.25, 0.75}, with one color per stop.
        for (int i = 0; i < stops; i++) {
            XMLTag stop = (XMLTag) xmlVector.get(i);

            String sc =  SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
            String so =  SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);

            Color c = Color.white;

            if (sc != null) {
                c = SVGUtils.parseColor(sc, c);
            }

            double opacity = 1.0;

            if (so != null) {
                opacity = SVGUtils.parseUnit(so, rect, null);
            }

            if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                c = SVGUtils.setOpacity(c, opacity);
            }

            colors[i] = c;

            // a fraction or a percentage, read against a width of 1
            double offset = SVGUtils.parseUnit(SVGUtils.getValueFromTag(stop, null, SVGUtils.SVG_ATTRIB_OFFSET),
                UNIT, SVGUtils.SVG_ATTRIB_WIDTH);

            if (i > 0) {
                float interval = (float) (offset - lastOffset);

                // A repeated offset such as 0.4 followed by 0.4 yields a gap of 0.1 here.
                if (interval <= 0) {
                    interval = 0.1f;
                }

                I[i - 1] = interval;
            }
            lastOffset = offset;
        }

        // Messages printed to standard output only; the paint built below is the same either way.
        if (startPoint == null) {
            System.out.println("startpoint is null");
        }

        if (endPoint == null) {
            System.out.println("end point is null");
        }

        if (startPoint.equals(endPoint)) {
            System.out.println("start == end");
        }

        if (I == null) {
            System.out.println("I is null");
        }

        if (colors == null) {
            System.out.println("colors is null");
        }

        if (I.length != (colors.length - 1)) {
            System.out.println("I is too long");
        }

        if (colors.length < 2) {
            System.out.println("colors is less than 2");
        }

        // colors[0] is the first stop child and colors[colors.length - 1] the last.
        return new GradientPaintExt(startPoint, endPoint, I, colors);
    }

    /**
     * XMLTag counterpart of the Node-based radial builder, with the same centre-and-edge geometry
     * and the same fallback when the edge point equals the centre.
     */
    private static Paint getRadialPaint(XMLTag tag, Rectangle2D rect) {
        // create a circular gradient
        String cx = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_CX);
        String cy = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_CY);
        String r = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_R);

        double dcx = SVGUtils.parseUnit(cx, rect, null);
        double dcy = SVGUtils.parseUnit(cy, rect, null);
        double dr = SVGUtils.parseUnit(r, rect, null);

        Vector xmlVector = new Vector();

        // Stop children are gathered by name in getTag order; any other child tag is ignored.
        for (int i = 0; i < tag.getTagCount(); i++) {
            XMLTag t = tag.getTag(i);

            if (t != null && t.getName().equals(SVGUtils.SVG_ATTRIB_STOP)) {
                xmlVector.add(t);
            }
        }

        if (xmlVector.size() == 0) {
            throw new IllegalArgumentException(
                "There are not enough color stops in the gradient");
        }

        // For cx = 10, cy = 5 and r = 4, the edge point is (6, 5) and the centre is (10, 5).
        Point2D outerPoint = new Point2D.Double(dcx - dr, dcy);
        Point2D centerPoint = new Point2D.Double(dcx, dcy);

        if (outerPoint.equals(centerPoint)) {
                // special case for gradient with no depth
                XMLTag stop = (XMLTag) xmlVector.get(xmlVector.size() - 1);

                String sc   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
                String so   =   SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);
                Color c = Color.white;

                if (sc != null) {
                    c = SVGUtils.parseColor(sc, c);
                }

                double opacity = 1.0;

                if (so != null) {
                    opacity = SVGUtils.parseUnit(so, rect, null);
                }

                if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                    c = SVGUtils.setOpacity(c, opacity);
                }

            return c;
        }

        int stops = xmlVector.size();
        Color[] colors = new Color[stops];

        // the lengths of the steps between the stops, from the stops' offsets
        float[] I = new float[stops - 1];
        double lastOffset = 0;

        // The per-stop color and interval rules match those of the other three builders.
        for (int i = 0; i < stops; i++) {
            XMLTag stop = (XMLTag) xmlVector.get(i);

            String sc = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
            String so = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);

            Color c = Color.white;

            if (sc != null) {
                c = SVGUtils.parseColor(sc, c);
            }

            double opacity = 1.0;

            if (so != null) {
                opacity = SVGUtils.parseUnit(so, rect, null);
            }

            if ((opacity != Double.MIN_VALUE) && (opacity != 1.0)) {
                c = SVGUtils.setOpacity(c, opacity);
            }

            colors[i] = c;

            // a fraction or a percentage, read against a width of 1
            double offset = SVGUtils.parseUnit(SVGUtils.getValueFromTag(stop, null, SVGUtils.SVG_ATTRIB_OFFSET),
                UNIT, SVGUtils.SVG_ATTRIB_WIDTH);

            if (i > 0) {
                float interval = (float) (offset - lastOffset);

                if (interval <= 0) {
                    interval = 0.1f;
                }

                I[i - 1] = interval;
            }
            lastOffset = offset;
        }

        // These checks only print to standard output.
        if (outerPoint == null) {
            System.out.println("outerPoint is null");
        }

        if (centerPoint == null) {
            System.out.println("centerPoint is null");
        }

        if (outerPoint.equals(centerPoint)) {
            System.out.println("outerPoint(+" + outerPoint +
                ") == centerPoint(" + centerPoint + ")");
        }

        if (I == null) {
            System.out.println("I is null");
        }

        if (colors == null) {
            System.out.println("colors is null");
        }

        if (I.length != (colors.length - 1)) {
            System.out.println("I is too long");
        }

        if (colors.length < 2) {
            System.out.println("colors is less than 2");
        }

        // Colors come before intervals here, as in the Node-based radial builder.
        return new CircularGradientPaintExt(outerPoint, centerPoint, colors, I);
    }

}
