/*
 * Posterizes an image in place by keeping only the top bits of each colour channel and leaving
 * alpha alone. filterSource copies the raster into an array from Closet.getIntArray, masks each
 * element, writes the array back and hands it to Closet.putIntArray. clone copies amount.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Poster extends SourceFilter
{
    public static float DEFAULT_AMOUNT = 0.5f;

    transient float amount;

    public Poster()
    {
        this(DEFAULT_AMOUNT);
    }

    public Poster(float amount)
    {
        this.amount = amount;
    }

    public String getName()
    {
        return "fxPoster";
    }

    public void filterSource( BufferedImage bi )
    {
        // Bits kept per channel: amount 0.5 keeps 4, so 200 becomes 192; 1 keeps all 8 and 0
        // zeroes every channel.
        int bits   = (int)( 8 * amount );

        int width  = bi.getWidth();
        int height = bi.getHeight();

        WritableRaster raster = bi.getRaster();
        int   arraySize = width * height;
        int[] savePixels = Closet.getIntArray( arraySize );
        raster.getDataElements( 0, 0, width, height, savePixels );

        for( int i = 0; i < savePixels.length; i++ )
        {
            int pixel = savePixels[ i ];
            int a = ( pixel >> 24 ) & 0xff;
            int r = ( pixel >> 16 ) & 0xff;
            int g = ( pixel >>  8 ) & 0xff;
            int b = ( pixel >>  0 ) & 0xff;

            r = ( r >> ( 8 - bits ) ) << ( 8 - bits );
            g = ( g >> ( 8 - bits ) ) << ( 8 - bits );
            b = ( b >> ( 8 - bits ) ) << ( 8 - bits );

            int rgb = a << 24 | r << 16 | g << 8 | b << 0;
            savePixels[i] = rgb;
        }

        raster.setDataElements( 0, 0, bi.getWidth(), bi.getHeight(), savePixels );
        Closet.putIntArray( savePixels );
    }

    public Object clone()
    {
        return new Poster( this.amount );
    }
}
