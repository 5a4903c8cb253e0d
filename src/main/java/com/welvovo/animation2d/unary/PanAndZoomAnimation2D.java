/*
 * Pans and zooms a base animation by interpolating a view rectangle between a start rectangle and
 * an end rectangle. It then builds the transform from that view and the full-frame rectangle
 * through TransformUtils. The two rectangles come either from fraction-of-frame rectangles passed
 * to the constructor or, when none are passed, from a location code and scale through getRect.
 * With the defaults, the view starts at the left edge and ends at the right edge, both at 0.8
 * scale.
 */
package com.welvovo.animation2d.unary;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.TransformedAnimation2D;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * An animation in which an image is scaled, effectively panning and zooming a directed
 * view of the natural image.
 *
 */
public class PanAndZoomAnimation2D extends TransformedAnimation2D {

    /**
     * Location codes are the case labels in getRect: 2 is the left edge and 1 the right edge.
     */
    int startLocation = 2;
    int endLocation = 1;
    double startScale = 0.8;
    double endScale = 0.8;
    /**
     * A null startRectangle selects the location-and-scale path. When it is set, endRectangle is
     * converted without a null check, so it must be set too.
     */
    Rectangle2D startRectangle = null;
    Rectangle2D endRectangle = null;

    public PanAndZoomAnimation2D(Animation2D base) {
        super(base);
    }

    public PanAndZoomAnimation2D(Animation2D base, int startLocation, int endLocation,
                                 double startScale, double endScale) {
        super(base);
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.startScale = startScale;
        this.endScale = endScale;
    }

    public PanAndZoomAnimation2D(Animation2D base, Rectangle2D startRectangle,
                                 Rectangle2D endRectangle) {
        super(base);
        this.startRectangle = startRectangle;
        this.endRectangle = endRectangle;
    }

    /**
     * Builds a rectangle scale times the frame size and positions it by location code; unknown
     * codes fall back to the top-left corner. For example, a 1000x500 frame at scale 0.8 with code
     * 1 gives x = 200, y = 50 and size 800x400.
     */
    protected Rectangle2D getRect(Dimension size, int location, double scale) {
        Rectangle2D rect;
        double x, y, width, height;
        width = size.getWidth();
        height = size.getHeight();
        double scaledWidth = width * scale;
        double scaledHeight = height * scale;
        switch (location) {
            case 2: // left edge, vertically centered
                x = 0.0;
                y = (height - scaledHeight) / 2;
                break;
            case 1: // right edge, vertically centered
                x = width - scaledWidth;
                y = (height - scaledHeight) / 2;
                break;
            case 20: // centered
                x = (width - scaledWidth) / 2;
                y = (height - scaledHeight) / 2;
                break;
            case 18: // top edge, horizontally centered
                x = (width - scaledWidth) / 2;
                y = 0.0;
                break;
            case 19: // bottom edge, horizontally centered
                x = (width - scaledWidth) / 2;
                y = height - scaledHeight;
                break;
            case 14: // top left
                x = 0.0;
                y = 0.0;
                break;
            case 15: // top right
                x = width - scaledWidth;
                y = 0.0;
                break;
            case 17: // bottom right
                x = width - scaledWidth;
                y = height - scaledHeight;
                break;
            case 16: // bottom left
                x = 0.0;
                y = height - scaledHeight;
                break;
            default:
                x = 0.0;
                y = 0.0;
                break;
        }

        // Scale alone sets the size for every code. A scale above 1 makes x or y negative for
        // every code except 14 and the default.
        rect = new Rectangle2D.Double(x, y, scaledWidth, scaledHeight);
        return rect;
    }

    /**
     * Converts a rectangle given in fractions of the frame to pixels. On a 1000x500 frame, (0.1,
     * 0.2, 0.5, 0.5) becomes (100, 100, 500, 250).
     */
    protected Rectangle2D adjustRectangle(Dimension size, Rectangle2D percentRectangle) {
        double x, y, width, height;
        x = percentRectangle.getX() * size.width;
        y = percentRectangle.getY() * size.height;
        width = percentRectangle.getWidth() * size.width;
        height = percentRectangle.getHeight() * size.height;
        return new Rectangle2D.Double(x, y, width, height);
    }

    @Override
    public String getTransformName() {
        return "Pan and Zoom";
    }

    /**
     * Gets the transform at a particular time position.
     *
     * @param progress Between 0.0 (before animation starts) and 1.0 (after animation
     *                 ends).
     * @return AffineTransform applied
     */
    @Override
    protected AffineTransform getTransform(float progress, Dimension size) {

        Rectangle2D startRect;
        Rectangle2D endRect;
        if (startRectangle != null) {
            startRect = adjustRectangle(size, startRectangle);
            endRect = adjustRectangle(size, endRectangle);
        } else {
            startRect = getRect(size, startLocation, startScale);
            endRect = getRect(size, endLocation, endScale);
        }
        // Each coordinate and dimension is interpolated linearly. With the default rectangles on a
        // 1000x500 frame, progress 0.5 gives x = 100 and y = 50, and the size stays 800x400.
        double targetX = startRect.getX() +
                progress * (endRect.getX() - startRect.getX());
        double targetY = startRect.getY() +
                progress * (endRect.getY() - startRect.getY());
        double targetWidth = startRect.getWidth() +
                progress * (endRect.getWidth() - startRect.getWidth());
        double targetHeight = startRect.getHeight() +
                progress * (endRect.getHeight() - startRect.getHeight());
        Rectangle2D targetRectangle =
                new Rectangle2D.Double(targetX, targetY, targetWidth, targetHeight);
        Rectangle2D originalRectangle =
                new Rectangle2D.Double(0, 0, size.getWidth(), size.getHeight());
        return TransformUtils.createAffineTransform(targetRectangle, originalRectangle);
    }
}
