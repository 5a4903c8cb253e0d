/*
 * Twists a circular area of the image around a centre point. Each pixel inside the circle takes
 * its value from a rotated position; the rotation is largest at the centre and falls to zero at
 * the rim. locx and locy place the centre as fractions of width and height, and diameter is a
 * fraction of the smaller dimension. angle maps 0..1 to a turn of up to half a revolution either
 * way, with 0.5 giving none. filterSource reads from an untouched copy of the pixels, so earlier
 * writes never feed later samples.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SwirlEditor;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Swirl extends SourceFilter {
 
	public static float DEFAULT_TARGETLOCX = 0.5f;
	public static float DEFAULT_TARGETLOCY = 0.5f;
	public static float DEFAULT_DIAMETER = 0.5f;
	public static float DEFAULT_ANGLE = 0.75f;

    float locx, locy;
    float diameter;
    float angle;
    
    public String getName() {
        return "fxSwirl";
    }
    
    public Swirl() {
        this(DEFAULT_TARGETLOCX, DEFAULT_TARGETLOCY, DEFAULT_DIAMETER, DEFAULT_ANGLE);
    }
 
    /**
     * 
     * @param locx
     * @param locy
     * @param diameter - a real number between 0.0 and 1.0 specifying the diameter
     * of the swirl relative to the smaller image dimension.
     * @param angle - a real number between 0.0 and 1.0; 0.5 means no rotation
     */
    public Swirl(float locx, float locy, float diameter, float angle) {
        this.locx = locx;
        this.locy = locy;
        this.diameter = diameter;
        this.angle = angle;
    }
  
    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
    
    public float getDiameter() {
        return diameter;
    }

    public void setDiameter(float diameter) {
        this.diameter = diameter;
    }

    public float getLocx() {
        return locx;
    }
    
    public void setLocx(float locx) {
        this.locx = locx;
    }

    public float getLocy() {
        return locy;
    }

    public void setLocy(float locy) {
        this.locy = locy;
    }

    transient SwirlEditor editor;
    
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new SwirlEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor e) {
        if (e instanceof SwirlEditor) {
            editor = (SwirlEditor) e;
            e.setImageFilter(this);
        } else {
            e = new SwirlEditor(this);
        }
    }

    public void filterSource(BufferedImage bi) {
    	
    	int width = bi.getWidth();
    	int height = bi.getHeight();
    	
        // Centre in pixels. A 400x300 image with the defaults gives (200,150), and fdiameter =
        // min(400,300) * 0.5 = 150.
        Point targetLoc = new Point((int)(width*locx), (int)(height*locy));
        float fdiameter = Math.min(width, height) * diameter;
 
        // angle 0.75 gives -(0.25) * 2π = -π/2, a quarter turn at the centre. Angle 0 and 1 give
        // +π and -π.
        float fangle = -(float)((angle-0.5f)*Math.PI * 2.0);
        
   	    WritableRaster raster = bi.getRaster();
           
   	    int arraySize = width * height;
   	   	int savePixels[] = Closet.getIntArray(arraySize);
   	    raster.getDataElements(0,0, width, height, savePixels);
   	    // pixels stays unmodified and is the only array read from; savePixels receives the
   	    // results.
   	    int pixels[] = Closet.getIntArray(savePixels.length);
   	   	System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
    
    	float circum = fdiameter/2;
    	// Bounding square of the circle, clipped to the image. With centre (200,150) and fdiameter
    	// 150 it spans x 125..275 and y 75..225, so only that square is visited.
    	int startx = (int)(targetLoc.x - circum);
    	int starty = (int)(targetLoc.y - circum);
    	int endx = (int)(startx +fdiameter);
    	int endy = (int)(starty +fdiameter);
    	if (startx < 0) startx = 0;
    	if (starty < 0) starty = 0;
    	if (endx > width) endx = width;
    	if (endy > height) endy = height;
    	
    	float radius = fdiameter * 0.5f;
    	float radius2 = (float)Math.pow(radius, 2);
    	
    	for (int py = starty; py < endy; py++) {
    		for (int px = startx; px < endx; px++) {
    			float distance = (float)(Math.pow(px-targetLoc.x,2) + Math.pow(py-targetLoc.y,2));
    			int nx, ny;
    			// Points in the corners of the square lie outside the circle and copy their own
    			// pixel.
    			if (distance > radius2) {
        			nx = px;
    			    ny = py;
    			} else {
    				distance = (float)Math.sqrt(distance);
    				float baseAngle = (float)Math.atan2(py-targetLoc.y, px-targetLoc.x);
    				// The extra rotation falls linearly with distance: the full fangle at the
    				// centre, half of it at radius/2 and zero at the rim. This keeps the edge of
    				// the swirl continuous with the rest of the image.
    				float swirlAngle = baseAngle + fangle * ((radius-distance))/(radius);
    				
    				nx = (int)(targetLoc.x + distance*(float)Math.cos(swirlAngle));
    				ny = (int)(targetLoc.y + distance*(float)Math.sin(swirlAngle));
    			}
    			
    			// The flattened source index is clamped to 0..length-1, so a rotated point that
    			// lands outside the array never throws.
    			int newpixel = width*ny+nx;
    			if (newpixel < 0) newpixel = 0;
    			if (newpixel >= pixels.length) newpixel = pixels.length -1; 
    			savePixels[py*width+px] = pixels[newpixel];
    		}
    	}
   	   // Writes the whole result back, then returns both arrays with putIntArray.
   	   raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(), savePixels);
  	   Closet.putIntArray(savePixels);
  	   Closet.putIntArray(pixels);
    }

    public Object clone() {
        return new Swirl(locx, locy, diameter, angle);
    }
}
