/*
 * Finds the smallest rectangle that holds every pixel whose alpha is above THRESHOLD in a
 * TYPE_INT_ARGB image. Other image types are rejected with an IllegalArgumentException, and an
 * image with no such pixel gives null. Rows are read one at a time into a reused int array, and
 * three scans narrow the search.
 */
package com.t4l.image;

import com.t4l.reflect.Reflection;
import com.t4l.util.IntArrayFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ImageBounds
{	
	public static Rectangle getBounds(BufferedImage bi)
	{
		int type = bi.getType();
		if (type == BufferedImage.TYPE_INT_ARGB)
			{
			    return getARGBBounds(bi);
			}
		else
			throw new IllegalArgumentException("Illegal image type ("+
					Reflection.nameStaticField(BufferedImage.class, new Integer(type)));
	}

	/**
	 * Alpha must be strictly greater than 125 out of 255 for a pixel to count, so 125 itself
	 * counts as transparent.
	 */
	static int THRESHOLD = 125;
	
	private static Rectangle getARGBBounds(BufferedImage bi)
	{
	    // getDataElements fills one int per pixel for w pixels of each row.
	    int[] array = IntArrayFactory.getStaticFactory().getArray(bi.getWidth());
	    
	    int h = bi.getHeight();
	    int w = bi.getWidth();
	    
	    int minX = -1;
	    int maxX = -1;
	    int minY = -1;
	    int maxY = -1;

	    // The first row from the top with an opaque pixel sets minY, and its leftmost opaque pixel
	    // sets the starting minX and maxX.
	    for (int y = 0; y < h; y++)
	    {
	        bi.getRaster().getDataElements(0, y, w, 1, array);
	        
	        for (int x = 0; x < w; x++)
	        {
	            int alpha = (array[x] >> 24) & 0xFF;
	            if (alpha > THRESHOLD)
	            {
	                minX = x;
	                maxX = x;
	                minY = y;
	                break;
	            }
	        }
	        if (minY != -1)
	            break;
	    }
	    
	    if (minY == -1)
	        return null;
	        
	    // The last row from the bottom with an opaque pixel sets maxY. Only its leftmost opaque
	    // pixel is checked, so maxX may still be too small here.
	    for (int y = h-1; y >= 0; y--)
	    {
	        bi.getRaster().getDataElements(0, y, w, 1, array);

	        for (int x = 0; x < w; x++)
	        {
	            int alpha = (array[x] >> 24) & 0xFF;
	            if (alpha > THRESHOLD)
	            {
	                minX = x < minX ? x : minX;
	                maxX = x > maxX ? x : maxX;
	                maxY = y;
	                break;
	            }
	        }
	        if (maxY != -1)
	            break;
	    }
	    
	    // Each row is checked only left of minX and right of maxX. For example, if (2,0), (4,0)
	    // and (1,1) are opaque in a 5x2 image, the first two scans give minX=1 and maxX=2, this
	    // scan raises maxX to 4, and the result is (1,0,4,2).
	    for (int y = minY; y <= maxY; y++)
	    {
	        bi.getRaster().getDataElements(0, y, w, 1, array);

	        for (int x = 0; x < minX; x++)
	        {
	            int alpha = (array[x] >> 24) & 0xFF;
	            if (alpha > THRESHOLD)
	            {
	                minX = x;
	                break;
	            }
	        }
	        
	        for (int x = w-1; x > maxX; x--)
	        {
	            int alpha = (array[x] >> 24) & 0xFF;
	            if (alpha > THRESHOLD)
	            {
	                maxX = x;
	                break;
	            }
	        }
	    }
	  
	    return new Rectangle(minX, minY, maxX-minX+1, maxY-minY+1);
	}
}
