package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Draws one of the input images through a transform. The image can be clipped in frame
 * coordinates (clipping) and in its own coordinates (untransformedClipping).
 */
public class ImageInstruction extends Instruction2D {

    /** Index of the input image to draw. */
    public final int frameIndex;

    /** Maps image coordinates to frame coordinates; never null. */
    public final AffineTransform transform;

    /** Clip in frame coordinates, or null. */
    public final Shape clipping;

    /** Clip in image coordinates, or null. */
    public final Shape untransformedClipping;

    /**
     * Draws the whole image at the frame's origin.
     */
    public ImageInstruction(int frameIndex) {
        this(frameIndex, null, null);
    }

    public ImageInstruction(int frameIndex, AffineTransform transform, Shape clipping) {
        this(frameIndex, transform, clipping, null);
    }

    public ImageInstruction(int frameIndex, AffineTransform transform, Shape clipping,
            Shape untransformedClipping) {
        this.frameIndex = frameIndex;
        // A null transform becomes the identity, so transform is never null.
        this.transform = transform == null ? new AffineTransform() : transform;
        this.clipping = clipping;
        this.untransformedClipping = untransformedClipping;
    }

    public void paint(Graphics2D g, BufferedImage[] resources) {
        // An index out of range or a missing image draws nothing instead of throwing.
        if (frameIndex < 0 || frameIndex >= resources.length || resources[frameIndex] == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        // The frame clip is applied before the transform, so it stays in frame coordinates. The
        // image clip is applied after, so it is in image coordinates.
        if (clipping != null) {
            g2.clip(clipping);
        }
        g2.transform(transform);
        if (untransformedClipping != null) {
            g2.clip(untransformedClipping);
        }
        g2.drawImage(resources[frameIndex], 0, 0, null);
        g2.dispose();
    }

    /**
     * The painted area in frame coordinates, or null when it depends on the image's size.
     */
    Shape getOutline() {
        // Without an image clip, the painted area is the image's own size, which is not known
        // here.
        Shape s = untransformedClipping == null ? null
                : transform.createTransformedShape(untransformedClipping);
        if (clipping == null) {
            return s;
        } else if (s == null) {
            return clipping;
        }
        // both clips apply; the overlap of their bounds is enough for a visibility test
        return s.getBounds2D().createIntersection(clipping.getBounds2D());
    }

    public boolean isVisible(Dimension size) {
        Shape s = getOutline();
        // An unknown area counts as visible.
        return s == null || isShapeVisible(size, s);
    }

    public String toString() {
        return "Image " + frameIndex + " " + transform + (clipping == null ? "" : " clip " + clipping.getBounds2D());
    }

    /**
     * Draws the source area (0, 0, sourceSize) of an image onto the quadrilateral with the given
     * corners, cut into strips that are each drawn through their own affine transform.
     *
     * @param frameIndex the image to draw.
     * @param maxStrips the most strips to cut.
     * @param vertical true for vertical strips (for quads whose left and right edges are
     * parallel), false for horizontal strips (top and bottom edges parallel).
     * @param minStripSize the least thickness of a strip in frame pixels.
     */
    public static Instruction2D[] getPerspectiveInstructions(int frameIndex, int maxStrips,
            boolean vertical, int minStripSize, Dimension sourceSize,
            double topLeftX, double topLeftY, double topRightX, double topRightY,
            double bottomLeftX, double bottomLeftY, double bottomRightX, double bottomRightY) {
        double w = sourceSize.getWidth(), h = sourceSize.getHeight();
        // length of the quad along the cut axis decides how many strips are needed
        double extent = vertical
                ? Math.max(Math.abs(topRightX - topLeftX), Math.abs(bottomRightX - bottomLeftX))
                : Math.max(Math.abs(bottomLeftY - topLeftY), Math.abs(bottomRightY - topRightY));
        // Example: extent 300, minStripSize 10 and maxStrips 20 give min(20, 30) = 20 strips. A
        // minStripSize below 1 counts as 1, and there is always at least one strip.
        int strips = (int)Math.max(1, Math.min(maxStrips, extent / Math.max(1, minStripSize)));
        ArrayList list = new ArrayList();
        for (int i = 0; i < strips; i++) {
            double f0 = i / (double)strips, f1 = (i + 1) / (double)strips;
            double[] a, b, c, d;
            Rectangle2D source;
            if (vertical) {
                // a strip from x = f0 to x = f1 of the source
                a = lerp(topLeftX, topLeftY, topRightX, topRightY, f0);
                b = lerp(topLeftX, topLeftY, topRightX, topRightY, f1);
                c = lerp(bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, f0);
                d = lerp(bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, f1);
                source = new Rectangle2D.Double(f0 * w, 0, (f1 - f0) * w, h);
            } else {
                // A strip from y = f0 to y = f1 of the source.
                a = lerp(topLeftX, topLeftY, bottomLeftX, bottomLeftY, f0);
                b = lerp(topRightX, topRightY, bottomRightX, bottomRightY, f0);
                c = lerp(topLeftX, topLeftY, bottomLeftX, bottomLeftY, f1);
                d = lerp(topRightX, topRightY, bottomRightX, bottomRightY, f1);
                source = new Rectangle2D.Double(0, f0 * h, w, (f1 - f0) * h);
            }
            // This is the cross product of edges a-b and a-c. Near zero means the corners are
            // collinear, and createAffineTransform would throw. Skipping such strips can return
            // fewer than strips instructions.
            if (Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])) < 1e-9) {
                continue; // degenerate strip
            }
            // The source's top-left, top-right and bottom-left corners map onto a, b and c. The
            // fourth corner lands on d only for a parallelogram, so the clip trims what
            // overshoots.
            AffineTransform t = TransformUtils.createAffineTransform(
                    source.getMinX(), source.getMinY(), source.getMaxX(), source.getMinY(),
                    source.getMinX(), source.getMaxY(),
                    a[0], a[1], b[0], b[1], c[0], c[1]);
            // The corners go a, b, d, c, so the path follows the quad's edge instead of crossing
            // itself.
            GeneralPath clip = new GeneralPath();
            clip.moveTo((float)a[0], (float)a[1]);
            clip.lineTo((float)b[0], (float)b[1]);
            clip.lineTo((float)d[0], (float)d[1]);
            clip.lineTo((float)c[0], (float)c[1]);
            clip.closePath();
            // The source rectangle is the clip in image coordinates, so each strip draws only its
            // own slice of the image.
            list.add(new ImageInstruction(frameIndex, t, clip, source));
        }
        return (Instruction2D[])list.toArray(new Instruction2D[list.size()]);
    }

    private static double[] lerp(double x1, double y1, double x2, double y2, double f) {
        return new double[] {x1 + f * (x2 - x1), y1 + f * (y2 - y1)};
    }
}
