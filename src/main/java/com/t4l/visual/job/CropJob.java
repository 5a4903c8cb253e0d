/*
 * Crops or trims drawing content in one of three modes, chosen by the constructor used. The first
 * mode resizes a whole canvas to a rectangle. The second cuts an image down to its overlap with a
 * rectangle, and the third shrinks an image to the box around its visible pixels. In canvas mode,
 * the children are walked: those outside the rectangle are dropped, each image child gets a nested
 * image crop, and every kept child is shifted so the rectangle's corner becomes the origin. The
 * trim mode reads pixels on the calling thread but hands the new image and bounds to queued
 * runnables, then repaints; two static helpers find the box of non-transparent pixels in one image
 * and the box where two equal-sized images differ.
 */
package com.t4l.visual.job;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.job.Job;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class CropJob extends Job {
    protected static final int CROP_ENTIRE_CANVAS = 1;
    protected static final int CROP_IMAGE = 2;
    protected static final int TRIM_IMAGE = 3;
    /**
     * Fixed by the constructor: CROP_ENTIRE_CANVAS uses vc, while CROP_IMAGE and TRIM_IMAGE use
     * vi, and the other of the two stays null.
     */
    final int type;
    VisualCanvas vc;
    /**
     * A clone of the caller's rectangle, so later changes to the argument do not move the crop; it
     * is left unset in trim mode.
     */
    Rectangle size;
    VisualImage vi;

    public CropJob(VisualCanvas vc, Rectangle r) {
        this(vc, r, true);
    }

    public CropJob(VisualCanvas vc, Rectangle r, boolean removesOutliers) {
        type = CROP_ENTIRE_CANVAS;
        this.vc = vc;
        this.size = (Rectangle) r.clone();
        this.removesOutliers = removesOutliers;
    }
    
    /**
     * The initializer runs before any constructor body, so only the canvas constructor's argument
     * can turn this off; the image constructors keep true, and there it is never read.
     */
    boolean removesOutliers = true;

    public CropJob(VisualImage vc, Rectangle r) {
        type = CROP_IMAGE;
        this.vi = vc;
        this.size = (Rectangle) r.clone();
    }

    public CropJob(VisualImage vi) {
        type = TRIM_IMAGE;
        this.vi = vi;
        // Trim jobs alone get priority 100; the other modes keep whatever Job sets by default.
        setPriority(100);
    }

    /**
     * Returns the canvas in canvas mode and the image otherwise, since exactly one of vc and vi is
     * set.
     */
    public VisualComponent getComponent() {
        if (vc != null)
            return vc;
        return vi;
    }

    public void run() {

    	long time = System.currentTimeMillis();
        long realTime = time;
        
        
        if (type == CROP_ENTIRE_CANVAS) {
            int ctr = 0;
            vc.setWidth(size.width);
            vc.setHeight(size.height);
            // The child count is read again on each pass because children are removed inside the
            // loop.
            while (ctr < vc.getChildCount()) {
            	VisualMember m = (VisualMember) vc.getChildAt(ctr);
            	Rectangle2D r = m.getBounds();
            	
            	// A removed child shifts the next one into index ctr, so the loop continues
            	// without advancing; with removesOutliers false, outliers are kept and cropped
            	// like the rest.
            	if(!r.intersects(size) && removesOutliers) {
            		vc.remove(m);
            		continue;
            	}
            	
                if (m instanceof VisualImage) {
                	
                        
                    // Runs the image crop in place on this thread while the image still has canvas
                    // coordinates, before the translate below moves it.
                    CropJob imageJob = new CropJob((VisualImage)m,size);
                    imageJob.run();
                    
                }
                
                // Moves the crop rectangle's corner to the origin, e.g. with size at (40,30), a
                // child at (50,35) ends up at (10,5).
                m.translate(-size.x, -size.y);
                ctr++;
            }
        } else if (type == CROP_IMAGE) {
            Rectangle2D r = vi.getBounds();
            
            
            Rectangle r2 = MiscAWT.round(r);
            // Rectangle.intersection gives a negative width or height when the two do not overlap.
            // For size (0,0,10,10) and image bounds (20,0,5,5) it yields (20,0,-10,5), which the
            // lines below turn into (10,0,10,5).
            Rectangle r3 = size.intersection(r2);

        
            
            if (r3.height < 0)
                r3 = new Rectangle(r3.x, r3.y + r3.height, r3.width, -r3.height);
            if (r3.width < 0)
                r3 = new Rectangle(r3.x + r3.width, r3.y, -r3.width, r3.height);
            
            boolean wasCached = vi.isImageCached();
            BufferedImage bi = vi.getBufferedImage();
	
            
    			 ImageUtilities.prepImageForTiger(bi, false);
    	 

            // Only the dimensions are compared, not the position; when they already match, the
            // image keeps its pixels and only its cached state is restored.
            if (bi.getWidth() == r3.width && bi.getHeight() == r3.height) {

                if (wasCached)
                    vi.cacheImage();
                return;
            }


            BufferedImage newImage = ImageUtilities.checkoutImage(r3.width,
                                                                  r3.height,
                                                                  BufferedImage.TYPE_INT_ARGB,
                                                                  true);
            
            Graphics2D g = newImage.createGraphics();
            // The image paints at its canvas position, so shifting by the crop corner lands the
            // wanted part at (0,0) of the new image and clips the rest.
            g.translate(-r3.x, -r3.y);
 		
           // A shadow effect on the default look is switched off around the paint and set back to
           // "shadow" afterwards, so the new pixels are painted without it.
           boolean shadowActive = vi.getLook(VisualMember.MouseState.DEFAULT).getEffect().isShadow();
           if(shadowActive) vi.getLook(VisualMember.MouseState.DEFAULT).getEffect().setEffectType(null);
           vi.paint(g, false);
           if(shadowActive) vi.getLook(VisualMember.MouseState.DEFAULT).getEffect().setEffectType("shadow");
           

           
            g.dispose();

            vi.setBufferedImage(newImage);
            // The new pixels already carry the turn, so the transform is reset before the bounds.
            vi.setTransform(null);
            vi.setBounds(r3);
            if (wasCached)
                vi.cacheImage();
            
           
            
            Repaintable repaintable = vi.getRepaintable();
            if (repaintable != null) {
                repaintable.repaint(vi);
            }
        }
        else if (type == TRIM_IMAGE) {
            // The pixels of a floating selection are lifted out of the image until it is committed,
            // so an image that has one is not trimmed.
            if (ImageSelection.getActiveImageSelection(vi) != null) return;
            boolean wasCached = vi.isImageCached();
            BufferedImage bi = vi.getBufferedImage();
		
   			 ImageUtilities.prepImageForTiger(bi, false);
            
            
            // Null means no pixel has a non-zero alpha; otherwise the box is in the image's own
            // pixel coordinates.
            Rectangle r = CropJob.getNonEmptyBounds(bi);
            
            
            // A fully transparent image is replaced at once by a 1x1 image with bounds (0,0,1,1);
            // the queued runnable then only re-caches it.
            if(r==null) {
                bi = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
                vi.setBufferedImage(bi);
                vi.setBounds(new Rectangle(0,0,1,1));
                
                Runnable assignImage  = new AssignImageRunnable(vi,wasCached);
                MiscAWT.invokeLater(assignImage);
                
                
            }else {
        	
        	// Content already fills the whole image, so nothing is copied and the queued runnable
        	// only restores the cached state.
        	if (r.x == 0 && r.y == 0 && r.width == bi.getWidth() && r.height == bi.getHeight()) {
                    
                    Runnable assignImage  = new AssignImageRunnable(vi,wasCached);
                    MiscAWT.invokeLater(assignImage);
                    
        	}
        	else {
        	    
        	    BufferedImage bi2 = ImageUtilities.createBufferedImage(r.width,r.height,BufferedImage.TYPE_INT_ARGB,true);
        	    
        	    
        	    
        	    // One pooled row buffer of r.width ints carries each row from the old raster to
        	    // the new one, and it goes back to the pool after the loop.
        	    int[] row = Closet.getIntArray(r.width); 
        	    
        	    for(int y = 0 ; y < r.height ; y++) {
        		        bi.getRaster().getDataElements(r.x,r.y + y,r.width,1,row);
                	bi2.getRaster().setDataElements(0,y,r.width,1,row);
        	    }
		
            		Closet.putIntArray(row);
        	    
                	Rectangle2D r2 = vi.getBounds(false,true);
                		
        			//round positive coordinates to the nearest pixel, truncate the rest
        			int nx = (r2.getX()+r.x)>0 ? (int)((r2.getX()+r.x)+0.5) : (int)(r2.getX()+r.x);
        			int ny = (r2.getY()+r.y)>0 ? (int)((r2.getY()+r.y)+0.5) : (int)(r2.getY()+r.y);
                		// For a bounds x of 10.3 and an r.x of 5, the sum 15.3 becomes 15, and
                		// 15.6 would become 16; a sum of -2.7 becomes -2, since the cast cuts
                		// toward zero.
                		Rectangle r3 = new Rectangle(nx,ny,r.width,r.height);
                		
                
                // The new image and bounds are handed to the queued runnable rather than set here,
                // so vi keeps its old pixels and bounds until that runnable runs.
                Runnable assignImage  = new AssignImageRunnable(vi,bi2,r3,wasCached);
                
                		
                MiscAWT.invokeLater(assignImage);
                		
        	}
            }
            
            
           Repaintable repaintable = vi.getRepaintable();
            if (repaintable != null) {
                repaintable.repaint(vi);
                
                		// Besides the immediate repaint, a second one is queued behind the
                		// assignment runnable, so one repaint request comes after the new image is
                		// handed over.
                		MiscAWT.invokeLater(new RepaintRunnable(repaintable,vi));
        	
            }
            
        }




        realTime = System.currentTimeMillis() - realTime;

    }
    
    /**
     * Carries a repaint of obj on r to whichever thread runs the queued runnable.
     */
    class RepaintRunnable implements Runnable {
	Repaintable r;
	Object obj;
	public RepaintRunnable(Repaintable r,Object obj) {
	    this.obj = obj;
	    this.r= r;
	}
	@Override
	public void run() {
	    r.repaint(obj);
	}
    }
    
    /**
     * Applies a trim result later: built with an image and bounds, it swaps them in; built with
     * only the cache flag, it leaves pixels and bounds alone.
     */
    class AssignImageRunnable implements Runnable {
	VisualImage vi;
	BufferedImage bi;
	Rectangle r;
	boolean cache;
	public AssignImageRunnable(VisualImage vi,BufferedImage bi,Rectangle r,boolean cache) {
	    this.vi = vi;
	    this.bi =bi;
	    this.r = r;
	    this.cache = cache;
	}
	
    	public AssignImageRunnable(VisualImage vi,boolean cache) {
    	    this.vi = vi;
    	  
    	    this.cache = cache;
    	}
	@Override
	public void run() {
	    
	    // The two-argument constructor leaves bi null, which marks a cache-only run.
	    if(bi == null) {
		if (cache)
		    vi.cacheImage();
	    }
	    else {
		vi.setBufferedImage(bi);
		// Both the untransformed and the transformed bounds get the same rectangle, and caching
		// comes last, after the new image and bounds are in place.
		vi.setUntransformedBounds(r);
		vi.setBounds(r);
		 
	            if (cache)
	                vi.cacheImage();

	    }
	}
    }

    /**
     * Returns a box holding every pixel whose int value and top byte are both non-zero, or null
     * when there is none; each scan stops at its first hit by pushing its loop variables past
     * their limits.
     */
    public static Rectangle getNonEmptyBounds(BufferedImage bi) {

        int w = bi.getWidth();
        int h = bi.getHeight();
        // Images of at most one pixel each way are returned whole without a scan, even if they are
        // transparent.
        if(w <= 1 && h <= 1) 
            return new Rectangle(0,0,w,h);

        WritableRaster raster = bi.getRaster();
        
        int arraySize = w*h;
        // The pooled buffer holds all w*h pixels row by row, with pixel (x,y) at y*w+x; it goes
        // back to the pool in the finally block, also when null is returned.
        int[] pixels = Closet.getIntArray(arraySize);
        
        
        try{

            raster.getDataElements(0,0,w,h,pixels);


            int newX = 0;
            int newY = 0;
            int newW = w;
            int newH = h;
            boolean dirty = false;


            int y;
            for(y = 0 ; y < h; y++) {
                int rowStart = y*w;
                dirty = false;
                for(int x = 0 ; x < w; x++) {
                    // The top byte is tested after an arithmetic shift, so an alpha of 0x80 or
                    // more gives a negative value, which still counts as non-zero.
                    if(pixels[rowStart+x] != 0 && pixels[rowStart+x]>>24 != 0) {
                        dirty = true;
                        x = w;
                    }
                }
                if(dirty) {
                    newY = y;
                    y = h;
                }
            }


            // dirty is false here only if the last row scanned, the bottom one, had nothing, which
            // means that no row had anything.
            if(dirty == false)  {
                return null;
            }


            // Scans up from the bottom and stops at newY, which is known to have content; newH
            // counts rows inclusively, e.g. content in rows 4 through 9 gives newY 4 and newH 6.
            for(y = h-1 ; y >= newY; y--) {
                int rowStart = y*w;
                dirty = false;
                for(int x = 0 ; x < w; x++) {
                    if(pixels[rowStart+x] != 0 && pixels[rowStart+x]>>24 != 0) {
                        dirty = true;
                        x = w;
                    }
                }
                if(dirty) {
                    newH = y - newY + 1;
                   y = newY;
                }
            }

            if(newY+newH > h) {
                newH--;
            }

            // The column scans look only at rows newY through newY+newH-1, since the rows outside
            // hold no content.
            int x;
            for(x = 0 ; x < w; x++) {
                dirty = false;
                for(y = newY ; y < newY+newH ; y++) {
                    if(pixels[y*w+x] != 0 && pixels[y*w+x]>>24 != 0) {
                        dirty = true;
                        y = h+1;
                    }
                }
                if(dirty) {
                    newX = x;
                    x = w;
                }
            }

            for(x = w-1 ; x >= newX; x--) {
                dirty = false;
                for(y = newY ; y < newY+newH ; y++) {
                    if(pixels[y*w+x] != 0 && pixels[y*w+x]>>24 != 0 ) {
                        dirty = true;
                        y = h+1;
                    }
                }
                if(dirty) {
                    newW = x-newX;
                    x = newX;
                }
            }

            // The right scan leaves newW one short of the columns from newX to the last content
            // column, and adding 2 gives one column of margin, capped at the image edge. With
            // content in columns 3 to 7 and w of 20, newW goes from 4 to 6; with w of 8, the cap
            // gives 5.
            newW = Math.min(w-newX,newW + 2);


            return new Rectangle(newX,newY,newW,newH);
        }finally{
        	
        	Closet.putIntArray(pixels);
        }

    }
    
    public static class IncompatibleImageDimensionsException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	public IncompatibleImageDimensionsException(String s) {
	    super(s);
	}
    }

    /**
     * Returns the smallest rectangle holding every pixel where the two images differ, or null when
     * they match; on a Mac, pixels whose channels all differ by at most 1 count as equal. The top
     * scan fixes top and a first column, and the bottom scan fixes bottom and widens the columns.
     * A last pass over the rows in between then pushes left and right outward.
     */
    public static Rectangle getContrastBounds(BufferedImage bi1, BufferedImage bi2) throws IncompatibleImageDimensionsException {
        boolean debug = false;
        
        
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        if(w != bi2.getWidth() || h != bi2.getHeight()) {
            throw new IncompatibleImageDimensionsException("this method assumes the two images have identical dimensions ("+w+"x"+h+" != "+bi2.getWidth()+"x"+bi2.getHeight()+")");
        }
        if(w <= 1 && h <= 1) 
            return new Rectangle(0,0,w,h);

        WritableRaster raster1 = bi1.getRaster();
        WritableRaster raster2 = bi2.getRaster();


      
        // Two pooled one-row buffers are filled row by row from each raster and returned in
        // finally, also when null is returned.
        int[] row1 = Closet.getIntArray(w);
		int[] row2 = Closet.getIntArray(w);
		
        try {
            int top = 0;
            int bottom = h-1;
            int left = w-1;
            int right = 0;
            int y; 
            
            for(y = 0 ; y < h; y++) {
                raster1.getDataElements(0,y,w,1,row1);
                raster2.getDataElements(0,y,w,1,row2);
        		for(int x = 0 ; x < w; x++) {
                    if(row1[x]!=row2[x]) {
                        if(!(OSTricks.usingMac && isSimilar(row1[x],row2[x]))) {
                            top = y;
                            left = x;
                            right = x;
                            y = h+10;
                            x = w;
                        }
                    }
                }
            }

            // On a hit, y is set to h+10 and the loop's y++ makes it h+11; a loop that ends
            // without a hit leaves y at h, so this check tells the two apart.
            if(y!=h+11) {
                return null;
            }

            // Scans up from the bottom and stops at the first differing pixel, so row top ends it
            // if nothing lower differs.
            for(y = h-1 ; y >= top; y--) {
                raster1.getDataElements(0,y,w,1,row1);
                raster2.getDataElements(0,y,w,1,row2);
        		for(int x = 0 ; x < w; x++) {
                    if(row1[x]!=row2[x]) {
                        if(!(OSTricks.usingMac && isSimilar(row1[x],row2[x]))) {
                            bottom = y;
                            if(x < left)
                                left = x;
                            if(x > right) {
                                right = x;
                            }
                            y = top;
                            x = w;
                        }
                    }
                }
            }

            // Inside the left loop, setting left to x ends it at once because x++ then meets the
            // new bound, so left keeps the lowest differing column; the right loop ends through x
            // = -1.
            for(y = top ; y <= bottom ; y++) {
                raster1.getDataElements(0,y,w,1,row1);
                raster2.getDataElements(0,y,w,1,row2);
            	if(left > 0) {
                    for(int x = 0 ; x < left ; x++) {
                        if(row1[x]!=row2[x]) {
                            if(!(OSTricks.usingMac && isSimilar(row1[x],row2[x]))) {
                                left = x;
                            }
                        } 
                    }
                }
                if(right < w-1) {
                    for(int x = w-1 ; x >= right ; x--) {
                        if(row1[x]!=row2[x]) {
                            if(!(OSTricks.usingMac && isSimilar(row1[x],row2[x]))) {
                                right = x;
                                x = -1;
                            }
                        } 
                    }
                }
            }
            
            if(debug) {
                PngImageToolkit.exportPNG(bi1);
                PngImageToolkit.exportPNG(bi2);
            }

            // Bounds are inclusive, e.g. differences only at (2,5) and (9,7) give top 5, left 2,
            // bottom 7, right 9 and a rectangle of (2,5,8,3).
            return new Rectangle(left,top,right-left+1,bottom-top+1);
        }finally{
        	
        	
        	Closet.putIntArray(row1);
        	Closet.putIntArray(row2);
        }


    }
    //'fixes' mac discrepencies of 1 pixel

    private static boolean isSimilar(int rgb1,int rgb2) {

        // Unpacks each 8-bit channel from the packed int; 0xFF102030 and 0xFF112030 differ by 1 in
        // red only and count as similar.
        int r1 = ((rgb1>>16)&0xff);
        int g1 = ((rgb1>>8)&0xff);
        int b1 = ((rgb1>>0)&0xff);
        int a1 = ((rgb1>>24)&0xff);

        int r2 = ((rgb2>>16)&0xff);
        int g2 = ((rgb2>>8)&0xff);
        int b2 = ((rgb2>>0)&0xff);
        int a2 = ((rgb2>>24)&0xff);


        int rd = r1-r2;
        int gd = g1-g2;
        int bd = b1-b2;
        int ad = a1-a2;

        if(rd < 0) rd = -rd;
        if(gd < 0) gd = -gd;
        if(bd < 0) bd = -bd;
        if(ad < 0) ad = -ad;


        if(rd <= 1 && gd <= 1 && bd <= 1 && ad <= 1) {
            return true;
        }

        return false;

    }

}
