/*
 * Shrinks a lasso path so it hugs the visible pixels of an image inside it. shrinkLassoTool
 * samples the color under the path's first point as background, masks the image to the path's
 * bounding box, and hands that box to tracePixels. tracePixels replaces the path with the outlines
 * of pixels that differ from that background. It turns each pixel into an inside or outside marker
 * in a pooled int array, then walks the borders of inside regions along pixel edges, adding one
 * closed subpath per traced border. The traced path is in box coordinates and is translated back
 * to image coordinates at the end.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;

public class ShrinkingLasso {
	/**
	 * Defaults for the three-argument tracePixels: the alpha a pixel must exceed to count, and the
	 * squared RGB distance from the background color it must exceed.
	 */
	public static int TOLERANCE = 0,TOLERANCE_RGB_DISTANCE = 0;
    /**
     * Markers written into the work array: 0 is outside, UNUSED is inside but not yet traced, USED
     * is inside and already on a path; both markers are non-zero, so neighbour tests with != 0
     * treat them alike as inside.
     */
    private static int
    UNUSED = 0xff000000,
    USED = 0xff00ff00;    
    public static void shrinkLassoTool(GeneralPath path, BufferedImage bi) {
        Rectangle r = MiscAWT.getBounds(path,null,null).getBounds();
        Color invisibleColor = null;
        PathIterator iterator = path.getPathIterator(null);
        float coords[] = new float[6];
        iterator.currentSegment(coords);
        // the color sampled at the first point is treated as transparent.
        int x = (int)(coords[0] + 0.5);
        int y = (int)(coords[1] + 0.5);
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= bi.getWidth()) x = bi.getWidth() - 1;
        if (y >= bi.getHeight()) y = bi.getHeight() - 1;
        int argb = bi.getRGB(x,y);
        invisibleColor = new Color(argb);
        // new Color(int) drops the alpha byte, so the color is rebuilt with the sampled alpha;
        // tracePixels ignores it as a background when that alpha is under 120.
        invisibleColor = new Color(invisibleColor.getRed(), invisibleColor.getGreen(), invisibleColor.getBlue(), (argb >> 24) & 0xff);
        // An empty bounding box leaves the path unchanged.
        if (r.width <= 0 || r.height <= 0) return;
        BufferedImage scratch = ImageUtilities.checkoutAnyImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = scratch.createGraphics();
        // The scratch image covers only the bounding box, so drawing is shifted by -r.x, -r.y; the
        // path is filled as a hard-edged mask and SrcIn keeps image pixels only where that mask is
        // set.
        g.translate(-r.x,-r.y);
        g.setColor(Color.black);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
        g.fill(path);
        g.setComposite(AlphaComposite.SrcIn);
        g.drawImage(bi,0,0,null);
        g.dispose();
        tracePixels(path, scratch, invisibleColor);
        // tracePixels reset the path and wrote it in scratch coordinates, so it is moved back by
        // the box origin.
        AffineTransform translate = AffineTransform.getTranslateInstance(r.x,r.y);
        path.transform(translate);
        ImageUtilities.checkinImage(scratch);
    }
    
    static int RIGHT = 0, LEFT = 1, UP = 2, DOWN = 3;
    
    
    /**
     * Uses the static default tolerances.
     */
    public static void tracePixels(GeneralPath dest, BufferedImage bi, Color transparentPixel ) {
    	tracePixels(dest, bi, transparentPixel, TOLERANCE, TOLERANCE_RGB_DISTANCE);
    }
    public static void tracePixels(GeneralPath dest, BufferedImage bi, Color transparentPixel, int alphaTolerance, int rgbTolerance) {
        long time = System.currentTimeMillis();
        dest.reset();
        int width = bi.getWidth();
        int height = bi.getHeight();
        int max = width * height;
        int []data = null;
        data = Closet.getSmallestIntArray(max);
        // Copies the pixels as one int per pixel; the bit shifts below read them as packed ARGB,
        // as TYPE_INT_ARGB stores them.
        bi.getRaster().getDataElements(0,0,width,height,data);
        // A nearly transparent background color is dropped, leaving alpha alone to decide what is
        // inside.
        if (transparentPixel != null && transparentPixel.getAlpha() < 120) transparentPixel = null;
        if (transparentPixel == null) {
        	for (int i = 0; i < max; i++) {
        		int a = ((data[i] >> 24) & 0x0ff);
        		if (a > alphaTolerance) {
        			a = UNUSED;
        		} else a = 0;
        		data[i] = a;
        	}
        } else {
        	int r = transparentPixel.getRed();
        	int g = transparentPixel.getGreen();
        	int b = transparentPixel.getBlue();
        	for (int i = 0; i < max; i++) {
        		int a = ((data[i] >> 24) & 0x0ff);
        		if (a > alphaTolerance) {
        			int pr = (data[i] >> 16) & 0xff;
        			int pg = (data[i] >> 8) & 0xff;
        			int pb = (data[i] >> 0) & 0xff;
        			
        			// Compares squared distance: against black, a pixel (10, 0, 0) has distance
        			// 100, so it counts as inside at tolerance 0 but as background at tolerance
        			// 200.
        			if ( (r - pr) * (r - pr) + (g - pg) * (g - pg) + (b - pb) * (b - pb) > rgbTolerance) {
        				a = UNUSED;
        			} else a = 0;
        		} else a = 0;
        		data[i] = a;
        	}
        }
        
                
        int pathCtr = 0;
        
        // traverse image and if a pixel is a border pixel trace the pixels starting at that pixel
        // until we go around in a circle
        
        try {
            
            for (int i = 0; i < max; i++) {
                if (data[i] == UNUSED) {        
                    
                    int y = i / width;
                    int x = i - y * width;

                        boolean borderPixel = false;
                        // Only a pixel on the image edge or next to an outside pixel in one of the
                        // four directions starts a trace; pixels already marked USED by an earlier
                        // trace fail the test above and are not started again.
                        if (x == 0 || data[y * width + x - 1]  == 0)
                            borderPixel = true;
                        else if (y == 0 || data[(y-1) * width + x]  == 0)
                            borderPixel = true;
                        else if (x == width - 1 || data[y * width + x + 1]  == 0)
                            borderPixel = true;
                        else if (y == height - 1 || data[(y+1) * width + x]  == 0)
                            borderPixel = true;
                        
                        if (borderPixel) {
                            int direction = RIGHT;
                            dest.moveTo(x,y);
                            pathCtr++;
                           // too many paths: retry with a looser color tolerance
                           if (pathCtr > 300) {
                               // The retry returns the array first and nulls it so the finally
                               // block does not return it twice, and the recursive call resets
                               // dest, discarding subpaths gathered so far. Starting from 0 the
                               // tolerance climbs 200, 400 and so on up to 119800, at most 599
                               // nested retries, after which tracing goes on with more than 300
                               // subpaths.
                               int rc;
                               rc = rgbTolerance + 200;
                               if (rc < 120000) {
                            	   Closet.putIntArray(data);
                            	   data = null;
                            	   tracePixels(dest, bi, transparentPixel, alphaTolerance, rc);
                            	   return;
                               }
                           }
                    
                    
                    
                    // at this point, the pixel is unused and is a border
                    boolean hasRunOnce = false;
                    int px = x;
                    int py = y;
                    int x0 = x;
                    int y0 = y;                    
                    // now trace edges.
                    int ctr = 0;
                    // Walks until it is back at the start pixel; hasRunOnce lets the first pass
                    // run although it begins there. x, y is the current pixel and px, py the
                    // current corner of the outline in edge coordinates, where pixel (x, y) spans
                    // x to x+1 and y to y+1.
                    while (!hasRunOnce || (!(x == x0 && y == y0))) {
                        ctr++;
                        hasRunOnce = true;
                        data[y * width + x] = USED; // mark as used
                                                
                        // Each direction tries its neighbours in a fixed order: moving RIGHT it
                        // tries UP, then RIGHT, then DOWN, and otherwise turns back; a corner is
                        // emitted only when the direction changes, so straight runs become a
                        // single segment.
                        if (direction == RIGHT) {
                            if (y > 0 && data[(y-1)*width + x] != 0) { 
                                // try up 
                                px = x;
                                dest.lineTo(px,py);
                                direction = UP;
                                --y;
                            } else if (x < width-1 && data[y*width + (x+1)] != 0) {
                                ++x;
                                px = x;
                            } else if (y < height-1 && data[(y+1)*width + x] != 0) {
                                px = x+1;
                                dest.lineTo(px,py);
                                direction = DOWN;
                                ++y;
                                
                            } else {
                                // direction reversal
                            	if (x == 0 || data[y*width + x-1] == 0) {
	                                dest.lineTo(x+1,y);
	                                dest.lineTo(x+1,y+1);
	                                dest.lineTo(x ,y+1);
                            	} else {
	                                px = x+1;
	                                dest.lineTo(px,py);
                                py = y + 1;
                                dest.lineTo(px,py);
                                direction = LEFT;
                                --x;
                            	}
                            }
                        } else if (direction == DOWN) {
                            if (x < width - 1 && data[y*width + x+1] != 0) {
                                py = y;
                                dest.lineTo(px,py);
                                direction = RIGHT;
                                ++x;
                            } else if (y < height - 1 && data[(y+1)*width + x] != 0) {
                                ++y;
                                py = y;
                            } else if (x > 0 && data[y*width + x-1] != 0) {
                                py = y+1;
                                dest.lineTo(px,py);
                                direction = LEFT;
                                --x;
                            } else {
                                py = y+1;
                                dest.lineTo(px,py);
                                px = x;
                                dest.lineTo(px,py);
                                direction = UP;
                                --y;
                            }
                        } else 
                            
                        if (direction == LEFT) {
                            if (y < height - 1 && data[(y+1)*width + x] != 0) {
                                px = x+1;
                                dest.lineTo(px,py);
                                direction = DOWN;
                                ++y;
                            } else if (x > 0 && data[y*width + x-1] != 0) {
                                --x;
                                px = x;
                            } else if (y > 0 && data[(y-1)*width + x] != 0) {
                                px = x;
                                dest.lineTo(px,py);
                                direction = UP;
                                --y;
                            } else {
                                px = x;
                                dest.lineTo(px,py);
                                py = y;
                                dest.lineTo(px,py);
                                direction = RIGHT;
                                ++x;
                            }
                        } else if (direction == UP) {
                            if (x > 0 && data[y*width + x-1] != 0) {
                                py = y+1;
                                dest.lineTo(px,py);
                                direction = LEFT;
                                --x;
                            } else if (y > 0 && data[(y-1)*width + x] != 0) {
                                --y;
                                py = y;
                            } else if (x < width - 1 && data[y*width + x+1] != 0) {
                                py = y;
                                dest.lineTo(px,py);
                                direction = RIGHT;
                                ++x;
                            } else {
                                py = y;
                                dest.lineTo(px,py);
                                px = x+1;
                                dest.lineTo(px,py);
                                direction = DOWN;
                                ++y;
                            }
                        }
                        
                    }
                    // Adds the last pending corner before closing the subpath back to its moveTo
                    // point.
                    if (x != px || y != py) dest.lineTo(px,py);
                    dest.closePath();
                }
            }
            }
        } finally {
            // Returns the pooled array unless a retry already did.
            if (data != null) Closet.putIntArray(data);
            time = System.currentTimeMillis() - time;
        }
    }
    
}
