/*
 * FSShape: the outline of a shape, a list of FSShapeStyle, FSLine and FSCurve records.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.shape.Curve;
import com.flagstone.transform.shape.Line;
import com.flagstone.transform.shape.Shape;
import com.flagstone.transform.shape.ShapeRecord;
import com.flagstone.transform.shape.ShapeStyle;
import com.flagstone.transform.shape.ShapeStyle2;

import java.util.ArrayList;
import java.util.List;

public class FSShape {
    private final ArrayList objects;

    public FSShape(ArrayList objects) {
        this.objects = objects;
    }

    public ArrayList getObjects() {
        return objects;
    }

    private static int value(Integer i) {
        return i == null ? Integer.MIN_VALUE : i.intValue();
    }

    private static Integer value(int i) {
        return i == Integer.MIN_VALUE ? null : Integer.valueOf(i);
    }

    static FSShape from(Shape shape) {
        ArrayList r = new ArrayList();
        if (shape != null) {
            for (ShapeRecord o : shape.getObjects()) {
                if (o instanceof ShapeStyle) {
                    ShapeStyle s = (ShapeStyle) o;
                    FSShapeStyle f = new FSShapeStyle(value(s.getLineStyle()), value(s.getFillStyle()),
                            value(s.getAltFillStyle()), value(s.getMoveX()), value(s.getMoveY()));
                    f.fillStyles = FSFillStyle.from(s.getFillStyles());
                    f.lineStyles = FSLineStyle.from(s.getLineStyles());
                    r.add(f);
                } else if (o instanceof ShapeStyle2) {
                    ShapeStyle2 s = (ShapeStyle2) o;
                    FSShapeStyle f = new FSShapeStyle(value(s.getLineStyle()), value(s.getFillStyle()),
                            value(s.getAltFillStyle()), value(s.getMoveX()), value(s.getMoveY()));
                    f.fillStyles = FSFillStyle.from(s.getFillStyles());
                    f.lineStyles = FSLineStyle.from(s.getLineStyles());
                    r.add(f);
                } else if (o instanceof Line) {
                    r.add(new FSLine(((Line) o).getX(), ((Line) o).getY()));
                } else if (o instanceof Curve) {
                    Curve c = (Curve) o;
                    r.add(new FSCurve(c.getControlX(), c.getControlY(), c.getAnchorX(), c.getAnchorY()));
                }
            }
        }
        return new FSShape(r);
    }

    static ArrayList from(List<Shape> shapes) {
        ArrayList r = new ArrayList();
        for (Shape s : shapes)
            r.add(from(s));
        return r;
    }

    Shape toShape() {
        List<ShapeRecord> records = new ArrayList<ShapeRecord>();
        for (Object o : objects) {
            if (o instanceof FSShapeStyle) {
                FSShapeStyle f = (FSShapeStyle) o;
                ShapeStyle s = new ShapeStyle();
                s.setLineStyle(value(f.getLineStyle()));
                s.setFillStyle(value(f.getFillStyle()));
                s.setAltFillStyle(value(f.getAltFillStyle()));
                s.setMove(value(f.getMoveX()), value(f.getMoveY()));
                s.setFillStyles(FSFillStyle.toFillStyles(f.getFillStyles()));
                s.setLineStyles(FSLineStyle.toLineStyles(f.getLineStyles()));
                records.add(s);
            } else if (o instanceof FSLine) {
                records.add(new Line(((FSLine) o).getX(), ((FSLine) o).getY()));
            } else if (o instanceof FSCurve) {
                FSCurve c = (FSCurve) o;
                records.add(new Curve(c.getControlX(), c.getControlY(), c.getAnchorX(), c.getAnchorY()));
            }
        }
        return new Shape(records);
    }
}
