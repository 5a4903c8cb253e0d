/*
 * Convolves the alpha channel of an image with a one-dimensional kernel, along rows when direction
 * is 0 and along columns otherwise. It writes into dest, or into a new TYPE_INT_ARGB image when
 * dest is null. For each line it first marks pixels inside runs of identical values longer than
 * the kernel and copies them through unchanged. Every other pixel is replaced by the
 * kernel-weighted average of the source alpha, with its colour bits zero. Scratch line arrays are
 * borrowed from Closet's int-array pool and returned at the end.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.debug.Debugger;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * 
 * Blurs the alpha channel of an image along its rows or columns, keeping long runs of equal pixels.
 * 
 */
class BlurConvolveOp implements BufferedImageOp {

    float[] kernel;
    int direction;
    RenderingHints hints;
    
    public BlurConvolveOp(float[] kernel, int direction) {
        this.kernel = kernel;
        this.direction = direction;
    }
    
    @Override
    public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {       
        // Returns no image; filter allocates its own TYPE_INT_ARGB destination when dest is null.
        return null;
    }

    @Override
    public BufferedImage filter(BufferedImage src, BufferedImage dest) {
        
        int w = src.getWidth();
        int h = src.getHeight();
        
        int line[];
        int newLine[];    
        
        if (dest == null) {            

            // When debugging is on, prints a stack trace each time filter has to allocate the
            // destination itself.
            if (Debugger.isDebugging()) {Thread.dumpStack();}                
            dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        int lastValue;
        // Centres the kernel on the pixel. For a 5-entry kernel start is -2 and end is 3, so
        // offsets -2 through 2 are summed.
        int start = -kernel.length/2;
        int end = start + kernel.length;
        int run;
        float weightSum = 0.0f;
        float alpha = 0.0f;
        int alphaValue;
        // horizontal 
        if (direction == 0) {
            
            line = Closet.getIntArray(w);
            newLine = Closet.getIntArray(dest.getWidth());

            
            for (int y = 0; y < h; y++) {
                // Reads the row as packed ints, which requires a source raster that stores one int
                // element per pixel.
                src.getRaster().getDataElements(0, y, w, 1, line);

                lastValue = -1;
                run = 0;
                
                for (int x = 0; x < newLine.length; x++) {
                    // -1 marks positions still to be blurred; any other value is a source pixel
                    // copied through unchanged.
                    newLine[x] = -1;
                }
              
                //find horizontal runs longer than the kernel and mark the block in the dest
                for (int x = 0; x < w; x++) {
                    if (line[x] == lastValue) {
                        run++;
                    }
                    else {
                        run = 1;
                    }

                    // A run exceeds the kernel only once x is at least kernel.length, so x + start
                    // is never negative. For example, with a 5-entry kernel, a run of equal pixels
                    // over columns 10 to 19 reaches run 6 at column 15. Columns 13 to 17 are then
                    // kept as they are.
                    if (run > kernel.length) {
                        newLine[x + start] = lastValue;
                    }

                    lastValue = line[x];
                }
                
                // apply weights to the alpha component of the source
                for (int x = 0; x < w; x++) {
                    if (newLine[x] == -1) {
                        weightSum = 0;
                        alpha = 0;

                        for (int z = x + start; z < x + end; z++) {
                            if (z >= 0 && z < w) {
                                // Only in-range kernel entries join weightSum, so dividing by it
                                // normalises edge pixels. With kernel {1,2,1} at x = 0, only
                                // kernel[1] and kernel[2] apply, giving weightSum 3.
                                weightSum += kernel[z - (x + start)];
                                alphaValue = (line[z]>>24)&0xFF ;
                                alpha += alphaValue * kernel[z - (x + start)];

                            }
                        }
                        alpha /= weightSum;
                        // Truncates the average and keeps it as the alpha byte only, so the red,
                        // green and blue bits of blurred pixels are zero.
                        alphaValue = ((int) alpha) << 24;


                        newLine[x] = alphaValue;

                    }

                }

                
                dest.getRaster().setDataElements(0, y, w, 1, newLine);

            }
            
        }
        
        else {
            
            // Same three steps as the horizontal pass, applied to each column of length h.
            line = Closet.getIntArray(h);
            newLine = Closet.getIntArray(dest.getHeight());


            for (int x = 0; x < w; x++) {

                src.getRaster().getDataElements(x, 0, 1, h, line);

                lastValue = -1;
                
                run = 0;

                for (int y = 0; y < newLine.length; y++) {
                    newLine[y] = -1;
                }
               
                for (int y = 0; y < h; y++) {
                    if (line[y] == lastValue) {
                        run++;
                    }
                    else {
                        run = 1;
                    }

                    if (run > kernel.length) {
                        newLine[y + start] = lastValue;
                    }

                    lastValue = line[y];
                }
                               

                for (int y = 0; y < h; y++) {
                    if (newLine[y] == -1) {
                        weightSum = 0;
                        alpha = 0;

                        for (int z = y + start; z < y + end; z++) {
                            if (z >= 0 && z < h) {
                                weightSum += kernel[z - (y + start)];
                                alphaValue = (line[z]>>24)&0xFF ;
                                alpha += alphaValue * kernel[z - (y + start)];

                            }
                        }
                        alpha /= weightSum;
                        alphaValue = ((int) alpha) << 24;


                        newLine[y] = alphaValue;

                    }

                }

                
                
                dest.getRaster().setDataElements(x, 0, 1, h, newLine);

            }
           
        }

        // Returns both scratch arrays to the pool; they must not be touched after this point.
        Closet.putIntArray(line);
        Closet.putIntArray(newLine);


        return dest;
        
    }

    @Override
    public Rectangle2D getBounds2D(BufferedImage src) {

        // Output has the source's size, so the bounds are simply the source rectangle.
        return new Rectangle2D.Float(0, 0, src.getWidth(), src.getHeight());
    }

    @Override
    public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
        
        if (dstPt == null) {
            dstPt = new Point2D.Float();
        }
        
        // Pixels are not moved, so each point maps to itself.
        dstPt.setLocation(srcPt);

        return dstPt;
    }

    @Override
    public RenderingHints getRenderingHints() {
        
        if (hints == null) {
            // Created lazily on first request and reused afterwards; every caller receives the
            // same instance.
            hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        
        return hints;
    }

}
