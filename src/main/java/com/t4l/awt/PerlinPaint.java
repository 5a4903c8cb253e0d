/*
 * Implements a java.awt.Paint whose settings are fixed at construction: an optional user
 * transform, an octave count, low and high thresholds and a random seed. On each rendering
 * request, createContext combines the device transform with the stored transform. It passes that,
 * with the other settings, to a new PerlinPaintContext, which supplies the pixels.
 */
package com.t4l.awt;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class PerlinPaint implements Paint {
    
    static final AffineTransform defaultXForm = AffineTransform.getScaleInstance(6.666666666666667, 6.666666666666667);
    private final AffineTransform transform;
    
    int octaves;
    int lowThreshold;
    int highThreshold;
    long randomSeed;
    
    public PerlinPaint() {
        // Defaults are no extra transform, 3 octaves, thresholds off (-1), and a seed from
        // Math.random() in the range 0 to 99999.
        this(null, 3, -1, -1, ((long)(100000 * Math.random())));
    }
    
    /**
     * Initialize a perlin paint.
     *
     * If either threshold is -1, then thresholding will not be used.
     */
    public PerlinPaint(AffineTransform transformArg, int octaves, int lowThreshold, int highThreshold, long randomSeed) {
        // The transform is copied so that later changes to the caller's object do not alter this
        // paint; null means no extra transform.
        transform = (transformArg == null)? null : new AffineTransform(transformArg);
        this.octaves = octaves;
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        // Only the order is checked: the defaults -1 and -1 pass, while low 200 with high 100
        // throws.
        if (highThreshold < lowThreshold) {
            throw new IllegalArgumentException("lowThreshold = " + lowThreshold + " highThreshold = " + highThreshold);
        }
            
        this.randomSeed = randomSeed;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
            Rectangle2D userBounds, AffineTransform t, RenderingHints hints) {
        
        // Start with the device transform.
        AffineTransform newTransform;
        if (t == null) {
            newTransform = new AffineTransform();
        } else {
            newTransform = new AffineTransform(t);
        }

        if (this.transform != null) {
            // Concatenating applies the paint's own transform to user coordinates first, then the
            // device transform.
            newTransform.concatenate(this.transform);
        }
         
        try  {
            // createContext cannot declare the checked exception, so it is rethrown as the cause
            // of a RuntimeException.
            return new PerlinPaintContext(newTransform, octaves, lowThreshold, highThreshold, randomSeed);
        } catch (NoninvertibleTransformException e) {
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        }
    }

    public int getTransparency() {
        return Transparency.OPAQUE; 
    }
    
}
