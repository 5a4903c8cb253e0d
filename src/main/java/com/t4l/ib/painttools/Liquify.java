/*
 * Smudges image pixels along the direction of a stroke. paintDot receives a position and a
 * movement vector (dx, dy) for each dab. It shifts pixels inside a disc whose size comes from the
 * liquify_size preference and the pen pressure, with the largest shift at the centre and almost
 * none at the rim, and blends each sample through a 3×3 weighted kernel. initPainter re-reads the
 * size and reselects the default brush on every press; that brush only supplies the cursor
 * outline.
 */
package com.t4l.ib.painttools;

import com.t4l.Closet;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.ScrollablePreview;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class Liquify  extends PathPainter {
	public static String liquify_size  = "liquify_size";
	AbstractBrushFactory abrush = null;
	/**
	 * Set true by every initPainter and not cleared here, so getCurrentBrush reselects the brush
	 * on each call.
	 */
	boolean needToRebuildBrush;
	/**
	 * Dab diameter in pixels from liquify_size, default 50.
	 */
	float strokeWidth;
	
        public Liquify(ApplicationFrame frame) {
            super(frame, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.SMUDGE_MODE });
		paintMethod = Painter.PaintMethod.FILTER;
	}  

	protected void doMousePressed(MouseEvent e)
	{
	    // The size is re-read before super handles the press, so the stroke starts with the
	    // current preference.
	    initPainter();
	    super.doMousePressed(e);
	}
	
	public double getSpacing()
	{
		return BrushPainter.getBrushSpacing(0.33,strokeWidth);
	}

 	/**
 	 * Re-entry counter. getCurrentBrush can call getBrushShape, which calls initPainter again; the
 	 * nested call returns at once instead of recursing.
 	 */
 	int inside=0;  
 	private void initPainter() {
 		if (inside > 0)
 			return;
 		
 		inside++;
 	    float f = 50;
 	    
 	    try {
 		   // If getFloat throws, strokeWidth keeps its previous value, because the fallback in f
 		   // is never assigned to it.
 		   f = PreferenceManager.roaming.getFloat(liquify_size, 50);
		   strokeWidth = f;
 	    } catch (Exception ex) {}

 	    needToRebuildBrush = true;
 	    getCurrentBrush();    			
 	    inside--;
 	}
 	
 	/**
 	 * Returns null in all cases. Its effect is to set abrush to the default brush and, when the
 	 * alternate cursor is in use, to set the cursor to the brush outline.
 	 */
 	private BufferedImage getCurrentBrush()
 	{
 		if ((abrush == null) || (needToRebuildBrush)) {
 		    Hashtable brushes = Brushes.getBrushes();
 		    
 		    String currentBrush = Brushes.DEFAULT_BRUSH;
 		    abrush = (AbstractBrushFactory)brushes.get(currentBrush);
 		    if (isAltCursor())
 		    	setCursor(getBrushShape());
 		}
 		return null;
 	}
	
 	public Shape getBrushShape()
	{
	    initPainter();
		// The size is truncated to int, so a width of 50.7 gives a 50×50 outline.
		return abrush.getOutline(new Dimension((int)strokeWidth, (int)strokeWidth));
	}	
	    
	
	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage img, double dx, double dy, float pressure) {
		// A NaN direction yields no angle, so nothing is painted.
		if (Double.isNaN(dx) || Double.isNaN(dy))
			return null;
		
		// size of the liquify...
		float diameter = strokeWidth;
		// Negative pressure means none was reported, and the full diameter is used. Pressures
		// below 0.95 are halved: width 50 at 0.8 becomes 0.4, giving 20 px, while 0.96 is used as
		// is, giving 48 px.
		if (pressure >= 0) {
			if (pressure < 0.95)
				pressure *= 0.5f;
			diameter *= pressure;
		}
			
		// The maximum shift is a quarter of the diameter, for example 12 px for 48.
		float gooHeight = diameter * .25f;	// this is the size of the "goo" distortion on the brush...

		WritableRaster raster = img.getRaster();
		int width = img.getWidth();
		int height = img.getHeight();
		
		float radius = diameter/2f;		
		
	    // calculate simple bounding box, expanding 1 pixel for fudging on antialia
		int minX = (int)(x - radius - 1);
	    int minY = (int)(y - radius - 1);
	    int maxX = (int)(x + radius + 1);
	    int maxY = (int)(y + radius + 1);
		
	    minX = Math.max(0, minX);
	    minY = Math.max(0, minY);
		
	    maxX = Math.min(width, maxX);
	    maxY = Math.min(height, maxY);
		
	    // A dab lying wholly off the image paints nothing.
	    if ((maxX < 0) || (maxY < 0) || (minX >= maxX) || (minY >= maxY)) {
	    	return null;
	    }

	    Rectangle rect = new Rectangle(minX, minY, maxX-minX, maxY-minY); 
	    int area = rect.width * rect.height;
	    
	    // allocate rasters for data
	    int[] savePixels = Closet.getSmallestIntArray(area);
	    int[] pixels = Closet.getSmallestIntArray(area);
	    raster.getDataElements(rect.x, rect.y, rect.width, rect.height, savePixels);
	    																																													
	    // pixels is the untouched source that samples are read from; results go into savePixels,
	    // so pixels changed earlier in the loop never feed later ones.
	    System.arraycopy(savePixels, 0, pixels, 0, area);			  	    					
	    
	    double theta = Math.atan2(dy,dx);
	    double gooSlopex = gooHeight * Math.cos(theta);
	    double gooSlopey = gooHeight * Math.sin(theta);
	    
	    float radiusSquared = radius*radius;
	    double pdistanceSquared, k;
	    int nx,ny;

	    Rectangle2D returnVal = null;
	    // These loop bounds are not clamped to the image, hence the per-pixel check below.
	    int startX = (int)(x-radius);
	    int startY = (int)(y-radius); 
	    int endX =(int)(x+radius);
	    int endY = (int)(y+radius);
	    
	    for (int py = startY; py < endY; py++) {
	    	for (int px = startX; px < endX; px++) {
	    		// bounds it to the image perimeter
	    		if ((px < 0) || (px >= width) || (py < 0) || (py >= height))
	    			continue;
	    		
	    		pdistanceSquared = (px - x)*(px-x) + (py-y)*(py-y);
	    		// check to see if we need to blend this pixel to the result of the pixel destabilization.
	    		if (pdistanceSquared <= radiusSquared) {
	    			// Turns k into distance/radius through the table, with the index 1000·ratio
	    			// clamped to 999. At half the radius, the ratio is 0.25, the index is 250 and
	    			// k is 0.5, giving a shift of gooHeight·0.5; at the centre the shift is the
	    			// full gooHeight.
	    			k = pdistanceSquared / radiusSquared;
	    			k = sqrtLUT[Math.min((int)(1000*k), sqrtLUT.length - 1)];
	    			nx = (int)(px + gooSlopex * (1-k));
			    	ny = (int)(py + gooSlopey * (1-k));
	    			// If the source point lies off the image, the pixel keeps its value.
	    			if ((nx<0)||(nx>=width) || (ny<0)||(ny>=height))
	    				continue;
	    			
	    			// The source may lie outside rect; bilinearInterpolate clamps it to rect's
	    			// edge.
	    			savePixels[(py-rect.y)*rect.width + (px-rect.x)] = bilinearInterpolate(pixels, rect.width, rect.height, nx-rect.x, ny-rect.y);
	    		}
	    	}
	    }
	    
	    // The returned region is the unclamped disc box; it can extend past the image and omits
	    // the 1-pixel margin.
	    returnVal = new Rectangle2D.Float(startX, startY, endX-startX, endY-startY);
	    
	    // put the data back to the raster
	    raster.setDataElements(rect.x, rect.y, rect.width, rect.height,savePixels);
	    
	    Closet.putIntArray(savePixels);
	    Closet.putIntArray(pixels);
	    return returnVal;
	}

	/**
	 * The weights sum to about 1, with the centre highest.
	 */
	static float[][] gaussian = new float[][] { 
		{ 0.081138834f, 0.12829177f,0.081138834f},
		{ 0.12829177f, 0.16227767f, 0.12829177f},
		{ 0.081138834f, 0.12829177f, 0.081138834f} 
	};

	/**
	 * Weighted 3×3 average of ARGB ints around (x, y) in a width×height array. Each colour is
	 * weighted by the kernel times the neighbour's alpha, so transparent neighbours add no colour;
	 * alpha is the plain mean of the nine.
	 */
	private static int bilinearInterpolate(int[] pixels, int width, int height, int x, int y) {	    
		float r = 0, g = 0, b = 0, a = 0;
		int ctr = 0;
		int x4,y4;
		
		float totalWeight = 0;
		// use a 3x3 weighted kernel to "smear" the pixel data
		for (int m = -1; m < 2; m++) {
			for (int n = -1; n < 2; n++) {
			   	x4 = x+m; y4 = y+n;
				
			   	int srcA;
			   	
			   	srcA = -1;
			   	
				// clip
				if (x4 < 0) {
					srcA = 0; x4 = 0;
				}
				else if (x4 >= width) {
					srcA = 0; x4 = width-1;
				}
				if (y4 < 0) {
					srcA = 0; y4 = 0;
				}
				else if (y4 >= height) {
					srcA = 0; y4 = height-1;
				}
			    			   
			    int k = y4*width + x4;
				if (srcA == -1)
					srcA = (pixels[k] >> 24) & 0xff;
				
				int srcR = (pixels[k] >> 16) & 0xff;
				int srcG = (pixels[k] >> 8) & 0xff;
				int srcB = (pixels[k]  >> 0) & 0xff;
				float alphaWeight = ((float)srcA / 255f) * gaussian[m+1][n+1];
				a += srcA;
				r += srcR * alphaWeight;
				g += srcG * alphaWeight;
				b += srcB * alphaWeight;
				
				totalWeight += alphaWeight;
				ctr++;
			}				
		}
		if (a < 0)
			a=0;
		a /= ctr;
		// If all nine alphas are 0, totalWeight is 0, the colours become NaN, and the int cast
		// turns them into 0.
		r /= totalWeight;
		g /= totalWeight;
		b /= totalWeight;
		
		return ((int)a << 24) | ((int)r << 16) | ((int)g << 8) | ((int)b << 0);
	}

	/**
	 * lut[i] = sqrt(i/1000), covering 0 to about 0.9995 in 1000 steps.
	 */
	static double[] sqrtLUT = generateSqrtLUT(1000);
	private static double[] generateSqrtLUT(int size) {
		double[] lut = new double[size];
		for (int i = 0; i < lut.length; i++) {
			double v = (double)i / size;
			lut[i] = Math.sqrt(v);				
		}		
		return lut;
	}
	
	@Override
	protected String getLockingProperty(long transactionID) {
		// The same property name is returned for every transaction id.
		return "ALL_PROPERTIES";
	}		
}
