/*
 * Neighbourhood filter that replaces each pixel with a statistic of the square window around it.
 * The statistic is the per-channel mean, median, maximum or minimum, or for erode the whole
 * darkest pixel. filterSource reads the raster into one Closet array and copies it into a second,
 * so windows read original values while results go into the first; both return to Closet
 * afterwards. For each pixel, four channel arrays start full of -1 and in-image cells fill them
 * from index 0; the helpers drop unused slots through trimArray. The editor is created lazily and
 * cached in a transient field.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.RemoveNoiseEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class RemoveNoise extends SourceFilter
{
    /**
     * Selectors for type; erode is handled apart from the four per-channel statistics.
     */
    public static int TYPE_MEAN    = 0;
    public static int TYPE_MEDIAN  = 1;
    public static int TYPE_MAX     = 2;
    public static int TYPE_MIN     = 3;
    public static int TYPE_ERODE   = 4;

    /**
     * A size of 0 or 1 gives a one-cell window, so every statistic returns the pixel's own values.
     */
    int size;
    int type;

    public String getName()
    {
        return "fxRemoveNoise";
    }

    public RemoveNoise()
    {
        this( TYPE_MEAN, 3 );
    }

    public RemoveNoise( int type )
    {
        this( type, 3 );
    }

    public RemoveNoise( int type, int size )
    {
        this.type = type;
        this.size = size;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public void filterSource( BufferedImage bi )
    {
        int width  = bi.getWidth ();
        int height = bi.getHeight();

        WritableRaster raster = bi.getRaster();
        int   arraySize = width * height;
        int[] savePixels = Closet.getIntArray( arraySize );
        raster.getDataElements( 0, 0, width, height, savePixels );

        // The copy keeps original values, so pixels written earlier in the scan never feed later
        // windows.
        int[] pixels = Closet.getIntArray( savePixels.length );
        System.arraycopy( savePixels, 0, pixels, 0, savePixels.length );

        int alpha = 0;
        int red   = 0;
        int green = 0;
        int blue  = 0;

        // One slot per cell of the window, which spans size | 1 cells per side; cells outside the
        // image keep -1 and are dropped by trimArray.
        int a[] = new int[ ( size | 1 ) * ( size | 1 ) ];
        int r[] = new int[ ( size | 1 ) * ( size | 1 ) ];
        int g[] = new int[ ( size | 1 ) * ( size | 1 ) ];
        int b[] = new int[ ( size | 1 ) * ( size | 1 ) ];
        int i = 0;

        // For an even size, hsize * 2 + 1 exceeds size; size 4 gives a 5 by 5 window, which the
        // arrays above are sized for.
        int hsize = (int)( size * 0.5 );

        for( int y = 0; y < height; y++ )
        {
            for( int x = 0; x < width; x++ )
            {
                i = 0;
                // Fresh arrays of -1 for each pixel; channel values are 0..255, so -1 marks cells
                // that fall outside the image.
                a = resetArray(a);
                r = resetArray(r);
                g = resetArray(g);
                b = resetArray(b);

                for( int ty = -hsize; ty <= hsize; ty++ )
                {
                    for( int tx = -hsize; tx <= hsize; tx++ )
                    {
                        // Out-of-image cells are skipped without advancing i, so samples pack from
                        // index 0; with size 3 a corner pixel gets 4 samples and an edge pixel 6.
                        if( x + tx < 0 ||
                            x + tx >= width ||
                            y + ty < 0 ||
                            y + ty >= height )
                        {
                        }
                        else
                        {
                            int pixel = pixels[ ( y + ty ) * width + ( x + tx ) ];
                            a[ i ] = ( pixel >> 24 ) & 0xff;
                            r[ i ] = ( pixel >> 16 ) & 0xff;
                            g[ i ] = ( pixel >>  8 ) & 0xff;
                            b[ i ] = ( pixel >>  0 ) & 0xff;
                            i++;
                        }
                    }
                }

                if( type == TYPE_ERODE )
                {
                    savePixels[ y * width + x ] = erode( a, r, g, b );
                }
                else
                {
                    // A type matching none of these branches writes whatever alpha, red, green and
                    // blue last held, which start at 0 and are not reset per pixel.
                    if( type == TYPE_MEAN ) // mean
                    {
                        alpha = mean( a );
                        red   = mean( r );
                        green = mean( g );
                        blue  = mean( b );
                    }
                    else if( type == TYPE_MEDIAN ) // median
                    {
                        alpha = median( a );
                        red   = median( r );
                        green = median( g );
                        blue  = median( b );
                    }
                    else if( type == TYPE_MAX ) // max
                    {
                        alpha = maximum( a );
                        red   = maximum( r );
                        green = maximum( g );
                        blue  = maximum( b );
                    }
                    else if( type == TYPE_MIN ) // min
                    {
                        alpha = minimum( a );
                        red   = minimum( r );
                        green = minimum( g );
                        blue  = minimum( b );
                    }
                    savePixels[ y * width + x ] = alpha << 24 | red << 16 | green << 8 | blue << 0;
                }
            }
        }

        raster.setDataElements( 0, 0, bi.getWidth(), bi.getHeight(), savePixels );
        Closet.putIntArray( savePixels );
        Closet.putIntArray( pixels );
    }

    private int[] resetArray( int[] m )
    {
        int[] ret = new int[m.length];

        for( int i = 0; i < m.length; i++ )
        {
            ret[i] = -1;
        }

        return ret;
    }

    /**
     * Counts the entries other than -1, then copies them in order into an array of exactly that
     * length.
     */
    private int[] trimArray( int[] m )
    {
        int c = 0;

        for( int i = 0; i < m.length; i++ )
        {
            if( m[i] != -1 ) c++;
        }

        int[] ret = new int[c];
        c = 0;

        for( int i = 0; i < m.length; i++ )
        {
            if( m[i] != -1 )
            {
                ret[c] = m[i];
                c++;
            }
        }

        return ret;
    }

    private int median( int[] mi )
    {
        int[] m = trimArray( mi );

        Arrays.sort( m );

        // An even count averages the two middle values and truncates, e.g. 10, 20, 30, 40 gives
        // 25.
        int middle = m.length / 2;

        if( m.length % 2 == 1 )
        {
            return m[middle];
        }
        else
        {
            return ( int )( ( m[middle - 1] + m[middle] ) / 2.0 );
        }
    }

    private int mean( int[] mi )
    {
        int[] m = trimArray( mi );

        double sum = 0;

        for( int i = 0; i < m.length; i++ )
        {
            sum += m[i];
        }

        // The sum is kept as a double and the quotient truncated; samples 1, 2 and 2 give 1.
        return ( int )( sum / m.length );
    }

    private int maximum( int[] mi )
    {
        int[] m = trimArray( mi );

        // Starting at 0 suffices because every sample is a channel byte of 0..255.
        int max = 0;

        for( int i = 0; i < m.length; i++ )
        {
            if( m[i] > max ) max = m[i];
        }

        return max;
    }

    private int minimum(int[] mi)
    {
        int[] m = trimArray( mi );

        // Starting at 255 suffices because no channel byte exceeds it.
        int max = 255;

        for (int i = 0; i < m.length; i++)
        {
            if( m[i] < max ) max = m[i];
        }

        return max;
    }

    /**
     * Pick the darkest pixel of the neighbourhood and return it as an ARGB int.
     */
    private int erode( int[] ai, int[] ri, int[] gi, int[] bi )
    {
        // The four arrays were filled at the same indices, so after trimming, index i in each
        // belongs to the same pixel.
        int[] a = trimArray( ai );
        int[] r = trimArray( ri );
        int[] g = trimArray( gi );
        int[] b = trimArray( bi );

        // Intensity uses the weights of PixelUtils.getIntensity; the first pixel with the lowest
        // value wins ties, and if none is below 255 the first sample is returned.
        int dark = 255;
        int d    = 0;

        int cdark;

        for( int i = 0; i < a.length; i++ )
        {
            cdark = ( int )( 0.3 * r[i] + 0.59 * g[i] + 0.11 * b[i] );
            if( cdark < dark )
            {
                dark = cdark;
                d = i;
            }
        }

        return a[d] << 24 | r[d] << 16 | g[d] << 8 | b[d] << 0;
    }

    @Override
    public Object clone()
    {
        // The copy takes type and size but not the cached editor.
        return new RemoveNoise( this.type, this.size );
    }

    transient RemoveNoiseEditor me;

    @Override
    public ImageFilterEditor getEditor()
    {
        // Built on first request and reused; being transient, it is not serialized and is rebuilt
        // on the next request after deserialization.
        if( me == null )
        {
            me = new RemoveNoiseEditor( this );
        }
        return me;
    }

    @Override
    public void setEditor( ImageFilterEditor editor )
    {
        // A RemoveNoiseEditor is kept and linked back to this filter through setImageFilter.
        if( editor instanceof RemoveNoiseEditor )
        {
            this.me = ( RemoveNoiseEditor )editor;
            editor.setImageFilter( this );
        }
        else
        {
            editor = new RemoveNoiseEditor( this );
        }
    }

    /**
     * Runs filter on pa while holding syncLock and always returns true.
     */
    public boolean previewFilter( BufferedImage pb, BufferedImage pa, Rectangle2D selectedArea, double scale )
    {
        synchronized( syncLock )
        {
            filter(pa);
        }
        return true;
   }
}
