/*
 * Stand-in for com.sun.glf.goodies.CompositeOp of the GLF "goodies" library (not served by any
 * registry). Runs two image operations one after the other.
 */
package com.sun.glf.goodies;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

public class CompositeOp implements BufferedImageOp {
    private final BufferedImageOp first, second;

    public CompositeOp(BufferedImageOp first, BufferedImageOp second) {
        this.first = first;
        this.second = second;
    }

    public BufferedImage filter(BufferedImage src, BufferedImage dest) {
        return second.filter(first.filter(src, null), dest);
    }

    public Rectangle2D getBounds2D(BufferedImage src) {
        return second.getBounds2D(first.createCompatibleDestImage(src, null));
    }

    public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
        return second.createCompatibleDestImage(first.createCompatibleDestImage(src, null), destCM);
    }

    public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
        return second.getPoint2D(first.getPoint2D(srcPt, null), dstPt);
    }

    public RenderingHints getRenderingHints() {
        return first.getRenderingHints();
    }
}
