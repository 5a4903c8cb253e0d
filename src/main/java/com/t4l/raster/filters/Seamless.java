/*
 * Makes an image tileable. filterSource scales the image into a square pooled buffer the size of
 * its longer side, reworks that square with one of four methods chosen by type, then scales the
 * result back over the original. The circle, rectangle and mirror methods fade copies of the image
 * with an alpha mask. They then composite shifted or flipped copies so that opposite edges show
 * matching content along the axes chosen by option. The kaleidoscope method instead mirrors one
 * octant around the center. Scratch images come from ImageUtilities and are checked back in once
 * they have been drawn.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Closet;
import com.t4l.awt.DiamondGradientPaintExt;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

public class Seamless extends SourceFilter {
    @Override
    public String getName() { return "fxSeamless"; }
    
    /**
     * By default the filter uses circular blending along both axes.
     */
    public static int DEFAULT_TYPE = 0;
    public static int DEFAULT_OPTION = 2;
    
    public static int TYPE_CIRCLUAR = 0;        
    public static int TYPE_RECTANGULAR  = 1;
    public static int TYPE_MIRRORED = 2;
    public static int TYPE_KALEIDOSCOPE = 3;
    public static int OPTION_HORIZONTAL = 0;
    public static int OPTION_VERTICAL = 1;
    public static int OPTION_BOTH = 2;
        
    
    int type;
    int option;
        
    public Seamless() {
        this( DEFAULT_TYPE, DEFAULT_OPTION);
    }
    public Seamless(int type, int option) {
        this.type = type;
        this.option = option;                
    }
    @Override
    public void filterSource(BufferedImage bi) {
        final int w = bi.getWidth();
        final int h = bi.getHeight();
        int tsize;
        if (w >= h)
            tsize = w;
        else
            tsize = h;
        // The square buffer lets the blends and the kaleidoscope treat width and height alike. A
        // 300x200 image is stretched to 300x300 and squeezed back afterwards.
        BufferedImage temp = ImageUtilities.checkoutImage(tsize, tsize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = temp.createGraphics();
        g2.drawImage(bi, 0,0, tsize, tsize, 0,0, w,h, null);
        g2.dispose();
        // Each method edits and returns the buffer it was given, so temp still refers to the
        // checked-out image. Any other type value leaves only the scaling round trip.
        if (type == TYPE_CIRCLUAR)
            temp = circleBlend(temp, option);
        else if (type == TYPE_RECTANGULAR)
            temp = rectangleBlend(temp, option);
        else if (type == TYPE_MIRRORED)
            temp = mirroredBlend(temp, option);
        else if (type == TYPE_KALEIDOSCOPE)
            temp = kaleidoscope(temp);
        g2 = bi.createGraphics();
        // draw back scaled.
        g2.drawImage(temp, 0,0, w, h, 0,0, tsize,tsize, null);
        g2.dispose();
        ImageUtilities.checkinImage(temp);
    }

    /**
     * Fades a copy of the image with a linear gradient mask and lays its mirror image over it with
     * flip. It then draws the result over the original, for one axis or for both in turn.
     */
    private BufferedImage mirroredBlend(BufferedImage bi, int option) {        
        final int w = bi.getWidth();
        final int h = bi.getHeight();
        final BufferedImage temp = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = temp.createGraphics();
        g.drawImage(bi, 0, 0, null);
        // Blend the edges.
        final Color c2 = new Color(0,0,0,0);
        final Color c1 = new Color(0,0,0,255);        
        // Both gradients run from opaque black to transparent: hp runs down the vertical center
        // line and vp across the horizontal one. Under DstIn only their alpha matters, and it
        // scales the alpha of the copy.
        final GradientPaintExt hp = new GradientPaintExt(w/2,0,w/2,h, new float[]{1f}, new Color[]{c1,c2} );
        final GradientPaintExt vp = new GradientPaintExt(0,h/2,w,h/2, new float[]{1f}, new Color[]{c1,c2} );
        if (option == OPTION_HORIZONTAL) {
            g.setComposite(AlphaComposite.DstIn);        
            g.setPaint(hp);            
            g.fillRect(0, 0, w, h);        
            flip(temp, true);
        } else if (option ==  OPTION_VERTICAL) {
            g.setComposite(AlphaComposite.DstIn);        
            g.setPaint(vp);            
            g.fillRect(0, 0, w, h);        
            flip(temp, false);
        } else {
            g.setComposite(AlphaComposite.DstIn);        
            g.setPaint(hp);            
            g.fillRect(0, 0, w, h);        
            flip(temp, true);
            // For both axes, the second mask and flip apply to the buffer that was already
            // mirrored horizontally.
            g = temp.createGraphics();
            g.setComposite(AlphaComposite.DstIn);        
            g.setPaint(vp);            
            g.fillRect(0, 0, w, h);        
            flip(temp, false);
        }
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(temp, 0, 0, null);
        g2.dispose();
        ImageUtilities.checkinImage(temp);
        return bi;
    }

    /**
     * Mirrors bi in place. The transform maps x to width - x, or y to height - y. The flipped
     * image is rendered to a new image, which is drawn over bi with the default SrcOver composite.
     * Wherever the flipped pixels are translucent, the unflipped ones show through.
     */
    public void flip(BufferedImage bi, boolean horizontal) {
        BufferedImage temp = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);        
        AffineTransform transform = AffineTransform.getScaleInstance(-1, 1);
        if (horizontal == true) {
            transform.translate(-bi.getWidth(), 0);
        } else {
            // The vertical case discards the horizontal scale built above and starts from a fresh
            // one.
            transform = AffineTransform.getScaleInstance(1,-1);
            transform.translate(0, -bi.getHeight());
        }
        AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        temp = atop.filter(bi, null);
        Graphics2D g = bi.createGraphics();
        g.drawImage(temp, 0, 0, null);
        g.dispose();
        ImageUtilities.checkinImage(temp);
    }

    /**
     * Fades a copy radially, clears bi, and draws shifted copies so that the image's central
     * content ends up at the outer edges. With the horizontal option, copies drawn at -hw and +hw
     * put the copy's middle column at x 0 and near x w-1, while its faded left and right edges
     * meet in the middle.
     */
    private BufferedImage circleBlend(final BufferedImage bi, final int option) {        
        final int w = bi.getWidth();
        final int h = bi.getHeight();
        BufferedImage temp = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = temp.createGraphics();
        g.drawImage(bi, 0, 0, null);        
        // Blend the edges.
        quickRadialAlphaGradient(temp);
        g.dispose();
        
        final int hw = bi.getWidth() / 2;
        final int hh = bi.getHeight() / 2;
        Graphics2D g2 = bi.createGraphics();
        // Clearing first leaves areas covered only by faded pixels translucent instead of keeping
        // the old image there.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, w, h);
        g2.setComposite(AlphaComposite.SrcOver);
        if (option == OPTION_HORIZONTAL) {        
            g2.drawImage(temp, -hw, 0, null);        
            g2.drawImage(temp, hw, 0, null);        
        } else if (option ==  OPTION_VERTICAL) {      
            g2.drawImage(temp, 0, -hh, null);        
            g2.drawImage(temp, 0, hh, null);        
        } else if (option == OPTION_BOTH) {
            // Four diagonal copies cover the quadrants, and four axis-aligned copies are layered
            // over them with SrcOver.
            g2.drawImage(temp, -hw, -hh, null);        
            g2.drawImage(temp, hw, -hh, null);        
            g2.drawImage(temp, -hw, hh, null);        
            g2.drawImage(temp, hw, hh, null);        
            g2.drawImage(temp, -hw, 0, null);        
            g2.drawImage(temp, hw, 0, null);        
            g2.drawImage(temp, 0, -hh, null);        
            g2.drawImage(temp, 0, hh, null);        
        }
        g2.dispose();
        ImageUtilities.checkinImage(temp);               
        return bi;
    }

    /**
     * Masks a copy with the diamond gradient through DstIn, draws shifted copies over the
     * unchanged original, and finally draws an unshifted copy on top. Unlike circleBlend, bi is
     * not cleared, so the original shows wherever the masked copies are translucent.
     */
    private BufferedImage rectangleBlend(final BufferedImage bi, final int option) {
        final int w = bi.getWidth();
        final int h = bi.getHeight();
        final BufferedImage temp = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = temp.createGraphics();
        g.drawImage(bi, 0, 0, null);
        // Blend the edges.
        final Rectangle2D bounds = new Rectangle2D.Double(0,0,w,h);
        final Color c2 = new Color(0,0,0,0);
        final Color c1 = new Color(0,0,0,255);                
        final Color[] colors = new Color[] {c1,c2};
        final float[] fractions = new float[]{1f};
        final DiamondGradientPaintExt p = new DiamondGradientPaintExt(bounds, colors, fractions);        
        g.setComposite(AlphaComposite.DstIn);        
        g.setPaint(p);            
        g.fillRect(0, 0, w, h);        
        g.dispose();
        final int hw = bi.getWidth() / 2;
        final int hh = bi.getHeight() / 2;
        Graphics2D g2 = bi.createGraphics();
        if (option == OPTION_HORIZONTAL) {        
            g2.drawImage(temp, -hw, 0, null);        
            g2.drawImage(temp, hw, 0, null);        
        } else if (option ==  OPTION_VERTICAL) {      
            g2.drawImage(temp, 0, -hh, null);        
            g2.drawImage(temp, 0, hh, null);        
        } else if (option == OPTION_BOTH) {
            g2.drawImage(temp, -hw, -hh, null);        
            g2.drawImage(temp, hw, -hh, null);        
            g2.drawImage(temp, -hw, hh, null);        
            g2.drawImage(temp, hw, hh, null);        
        }
        g2.drawImage(temp, 0, 0, null);               
        g2.dispose();
        ImageUtilities.checkinImage(temp);
        return bi;
    }

    /**
     * Works directly on the int array behind the raster, so bi must be backed by a DataBufferInt,
     * and changes appear in the image without a setDataElements call. It reads the octant to the
     * right of and below the center, where y is at most x. Each pixel is written to its
     * reflections across the two center lines and the diagonals.
     */
    private BufferedImage kaleidoscope(BufferedImage bi) {
        int[] savePixels = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        int width = bi.getWidth();
        int height = bi.getHeight();
        // Create a center point
        int centerx = (int)(width / 2f);
        int centery = (int)(height / 2f);
        // Copy each pixel of one octant around the center into the other seven.
        
        for(int x=0;x<=centerx;x++) {
            for(int y=0;y<=x;y++) {
                int tx,ty;
                // Right side
                tx = clamp(centerx+x,0,width-1);
                ty = clamp(centery+y,0,height-1);
                int pixel = savePixels[(ty  * width + tx)];
                
                tx = clamp(centerx-x,0,width-1);
                ty = clamp(centery+y,0,height-1);
                savePixels[(ty  * width + tx)] = pixel;
                
                tx = clamp(centerx-x,0,width-1);
                ty = clamp(centery-y,0,height-1);
                savePixels[(ty  * width + tx)] = pixel;
                
                tx = clamp(centerx+x,0,width-1);
                ty = clamp(centery-y,0,height-1);
                savePixels[(ty  * width + tx)] = pixel;
                
                // The last four writes swap x and y, reflecting the octant across the diagonals.
                tx = clamp(centerx+y,0,width-1);
                ty = clamp(centery+x,0,height-1);
                savePixels[(ty  * width + tx)] = pixel;
                
                tx = clamp(centerx-y,0,width-1);
                ty = clamp(centery+x,0,height-1);
                savePixels[(ty  * width + tx)] = pixel;
                
                tx = clamp(centerx+y,0,width-1);
                ty = clamp(centery-x,0,height-1);
                savePixels[(ty  * width + tx)] = pixel;
                
                tx = clamp(centerx-y,0,width-1);
                ty = clamp(centery-x,0,height-1);
                savePixels[(ty  * width + tx)] = pixel;
            }
        }
        return bi;
        
    }
    
    private int clamp(int x, int a, int b) {
        return (x < a) ? a : (x > b) ? b : x;

    }

    @Override
    public Object clone() { return new Seamless(type, option); }
    
    /**
     * Replaces each pixel's alpha with a value that falls linearly from 255 at the center to 0 at
     * the corners, and keeps the color channels. The old alpha is discarded, not multiplied. The
     * radius is the distance from center to corner, so in a 100x100 image a pixel at (50, 0) has
     * ratio 50/70.7 = 0.707 and alpha (int)(255*0.293) = 74.
     */
    public  void quickRadialAlphaGradient(BufferedImage bi) {
        float b = 1f;
        float e = 0f;
        int alpha = 0;
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        final int arraySize = width * height;        
        int[] savePixels = Closet.getIntArray(arraySize);
        raster.getDataElements( 0, 0, width, height, savePixels );                                

        Point2D centerPoint = new Point2D.Double(width * 0.5, height * 0.5);
        double radius = centerPoint.distance(0, 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width) + x;                
                int pixel = savePixels[p];
                alpha = ((pixel>> 24) & 0xff);
                int r = ((pixel >> 16) & 0xff);
                int g = ((pixel >> 8) & 0xff);
                int b0 =  ((pixel >> 0) & 0xff);
                double distance = centerPoint.distance(x, y);
                double ratio = distance / radius;
                if (ratio > 1) ratio = 1; if (ratio < 0) ratio = 0;
                alpha = (int) (255.0 * (b + ((e - b) * (ratio))));
                int rgb = alpha << 24 | r << 16 | g << 8 | b0 << 0;
                savePixels[p] = rgb;
            }
        }
        raster.setDataElements( 0, 0,  bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);            
    }    
}
