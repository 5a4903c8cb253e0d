/*
 * Produces round crayon brushes whose texture comes from a Perlin noise paint, with each dot drawn
 * at a random rotation. createBrush keeps the last generated CrayonImage, rebuilds it only when
 * the fill paint or width changes, and wraps its image in a RandomlyRotatingBrush.
 * createPreviewImage builds a fresh image with seed 0 and restores randomSeed afterwards. Both
 * paths accept only square sizes.
 */
package com.t4l.raster.paint;

import com.t4l.awt.PerlinPaint;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Random;

public class CrayonBrush extends AbstractBrushFactory
{
    
    /**
     * Draws the shared image rotated about the dot's location by an angle derived from the seed
     * and the dot's randomization value, so the same pair always yields the same angle.
     */
    private static final class RandomlyRotatingBrush extends ImageBrush
    {
        private static final long serialVersionUID = 1L;
        private final long seed;
        
        private RandomlyRotatingBrush(BufferedImage image, long seed)
        {
            super(image);
            this.seed = seed;
        }
        
        @Override
        public Rectangle paintDot(Graphics2D g, DotLocation loc) {
        	Random random = new Random((seed + loc.getRandomization() * 0xFFFFFF ) % 0xEEEEEE );
        	Graphics2D imageGraphics = (Graphics2D) g.create();
        	// Translating, rotating and translating back rotates the image about the dot location
        	// rather than the Graphics origin.
        	imageGraphics.translate(loc.getX(), loc.getY());
            double angle = random.nextDouble() * 2.0 * Math.PI;
            imageGraphics.rotate(angle);
        	imageGraphics.translate(-loc.getX(), -loc.getY());
        	Rectangle r = super.paintDot(imageGraphics, loc);
            imageGraphics.dispose();
        	return r;
        }
        
        /**
         * Releases nothing. The image it paints is the factory's lastImage.image, which the
         * factory disposes when it replaces lastImage.
         */
        public void dispose()
        {
        }
        
        public String toString()
        {
        	return "rotating brush: " + super.toString();
        }
    }
    
    
    /**
     * Both functions are evaluated at the image's scale and cast to int, giving the minimum and
     * maximum thresholds passed to PerlinPaint.
     */
    private static final LinearFunction scaleToMinThreshold = new LinearFunction(1.5, 220, 2.6f, 230);
    private static final LinearFunction scaleToMaxThreshold = new LinearFunction(1.5, 230, 2.6f, 250);
    
    long randomSeed;
    CrayonImage lastImage;
    
    class CrayonImage extends PerlinBrushImage
    {
        public CrayonImage(Dimension size, Paint paint, long randomSeed)
        {
            super(size, paint, randomSeed);
        }
        
        protected Shape getOutline(Dimension size)
        {
        	return CrayonBrush.this.getOutline(size);
        }
        protected PerlinPaint getPerlinPaint()
        {
        	// scale and random are superclass fields; the noise is scaled by the square of scale
        	// on both axes.
        	return new PerlinPaint(
        			AffineTransform.getScaleInstance(scale * scale, scale * scale), 3,
        			(int) scaleToMinThreshold.evaluate(scale),
        			(int) scaleToMaxThreshold.evaluate(scale),
        			random.nextLong());
        		
        }
        
    }
    
    
    public Shape getOutline(Dimension size)
    {
        GeneralPath shape = new GeneralPath();
        shape.append(new Ellipse2D.Float(0,0,size.width, size.height), false);
        return shape;
    }
    public BufferedImage createPreviewImage(Dimension size, Paint fill)
    {
    	if (size.width != size.height)
    	{
    		throw new IllegalArgumentException("this brush can only be used when the width & height are the same.");
    	}
    	
    	// Saved so the finally block can restore the factory's seed after the preview forces it to
    	// 0.
    	long originalRandomSeed = randomSeed;
    	
    	try
    	{
    		BufferedImage image = ImageUtilities.checkoutImage(size.width, size.height);
    		Graphics2D g = image.createGraphics();
    		// Clearing with AlphaComposite.Clear makes the preview start fully transparent. A
    		// second Graphics is then created so the drawing below does not inherit the Clear
    		// composite.
    		g.setComposite(AlphaComposite.Clear);
    		g.fillRect(0, 0, image.getWidth(), image.getHeight());
    		g.dispose();
    		g = image.createGraphics();
    		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    		randomSeed = 0;
    		// A fixed seed of 0 gives the preview the same rotation on every call.
    		Random random = new Random(randomSeed);
    		refresh();
    		if (lastImage != null)
    		{
                lastImage.dispose();
    		}
    		// The preview replaces lastImage, so a later createBrush with the same paint and width
    		// reuses this seed-0 image instead of building a new one.
    		lastImage = new CrayonImage(size, fill, randomSeed);
        	g.translate(image.getWidth() / 2, image.getHeight() / 2);
            double angle = random.nextDouble() * 2.0 * Math.PI;
            g.rotate(angle);
        	g.translate(-image.getWidth() / 2, -image.getHeight() / 2);	
    		g.drawImage(lastImage.image, 0,0,null);
    		g.dispose();
    		return image;
    	}
    	finally
    	{
    		randomSeed = originalRandomSeed;
    	}
    }
    
    public Brush createBrush(Dimension size, Paint fill)
    {
    	if (size.width != size.height)
    	{
    		throw new IllegalArgumentException("this brush can only be used when the width & height are the same.");
    	}
    	// Paints are compared with equals, so an equal paint object reuses the cached image. Only
    	// the width is checked, which is enough because width and height must match.
    	if (lastImage == null || !lastImage.paint.equals(fill) || lastImage.width != size.width)
    	{
    		if (lastImage != null)
    		{
    			lastImage.dispose();
    		}
    		lastImage = new CrayonImage(size, fill, randomSeed);
    	}
    	long seed = randomSeed;
    	return new RandomlyRotatingBrush(lastImage.image, seed);
    }
    
    public String getName()
    {
        return "crayon";
    }
    
    public boolean has3D()
    {
        return false;
    }
    
    public boolean hasSoftness()
    {
        return false;
    }
    
    /**
     * Returns the smaller of 5 and the image width raised to the power 0.45, but never less than
     * 1; with no image yet, it returns 5. A width of 16 gives about 3.48, while a width of 64
     * would give about 6.5 and is capped at 5.
     */
    public double calculateSpacing()
    {
    	double k = 5;
    	if (lastImage != null)
    	{
    		k = Math.min(k, Math.pow(lastImage.width, .45));
    		k = Math.max(1, k);
    	}
    	return k;
    }
    public int hashCode()
    {
        return getName().hashCode();
    }
    public RefreshPolicy getRefreshPolicy()
    {
    	return RefreshPolicy.REFRESH_ON_MOUSE_RELEASE;
    }
}
