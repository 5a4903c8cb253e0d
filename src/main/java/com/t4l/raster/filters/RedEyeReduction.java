package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Reduce red-eye by lowering red to the smaller of green and blue wherever it is above both.
 */
public class RedEyeReduction extends SourceFilter
{
    public RedEyeReduction()
    {
    }

    public String getName()
    {
        return "fxRedEyeReduction";
    }

    @Override
    public void filterSource( BufferedImage bi )
    {
        int width  = bi.getWidth();
        int height = bi.getHeight();

        WritableRaster raster = bi.getRaster();
        int   arraySize = width * height;
        // The pooled array may be longer than width * height, and every element of it is
        // processed.
        int[] savePixels = Closet.getIntArray( arraySize );
        raster.getDataElements( 0, 0, width, height, savePixels );

        for( int i = 0; i < savePixels.length; i++ )
        {
            int pixel = savePixels[i];
            int a = ( pixel >> 24 ) & 0xff;
            int r = ( pixel >> 16 ) & 0xff;
            int g = ( pixel >>  8 ) & 0xff;
            int b = ( pixel >>  0 ) & 0xff;
            // Where red is above both green and blue it falls to the smaller of them, and it never
            // rises; for example 200,80,120 becomes 80,80,120, while 200,200,50 stays.
            if( r > g && r > b )
                r = Math.min( g, b );

            int rgb = a << 24 | r << 16 | g << 8 | b << 0;
            savePixels[i] = rgb;
        }

        raster.setDataElements( 0, 0, bi.getWidth(), bi.getHeight(), savePixels );
        Closet.putIntArray( savePixels );
    }

    @Override
    public Object clone()
    {
        return new RedEyeReduction();
    }
}
