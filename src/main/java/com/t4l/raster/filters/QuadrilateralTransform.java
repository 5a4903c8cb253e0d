/*
 * Two in-place warps of an image backed by DataBufferInt. Each copies the pixel array, samples the
 * copy at truncated coordinates, writes into the image's own buffer and returns the same image.
 * filter stretches rows vertically about the centre by a factor that changes linearly across
 * columns. filter_hmmm maps the image onto a fixed quadrilateral.
 */
package com.t4l.raster.filters;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class QuadrilateralTransform
{
    public BufferedImage filter( BufferedImage bi, float amount )
    {
        int[] savePixels = ( ( DataBufferInt ) bi.getRaster().getDataBuffer() ).getData();
        int[] pixels     = new int[ savePixels.length ];
        System.arraycopy( savePixels, 0, pixels, 0, savePixels.length );

        float scaleXL     = 1.0f;
        float scaleXR     = amount;
        float scaleYT     = 1.0f;
        float scaleYB     = 1.0f;

        int width         = bi.getWidth();
        int height        = bi.getHeight();

        int halfwidth     = width  / 2;
        int halfheight    = height / 2;
        float srcX        = 0;
        float srcY        = 0;
        float xScale      = 0;
        float yScale      = 0;

        for( int y = 0; y < height; y++ )
        {
            for( int x = 0; x < width; x++ )
            {
                // xScale runs from 1 at the left edge toward amount at the right, while yScale
                // stays 1 because both vertical factors are 1. With amount 0.5 and width 100,
                // column 50 has xScale 0.75. In a 100-high image its row 0 then reads source row
                // (0 - 50) / 0.75 + 50, about -16.7, and becomes 0.
                xScale = scaleXL + ( x * (scaleXR-scaleXL) / width );
                yScale = scaleYT + ( y * (scaleYB-scaleYT) / height );

                // halfwidth and halfheight centre the scaling on the middle of the image.
                srcX = ( x - halfwidth  ) / yScale + halfwidth;
                srcY = ( y - halfheight ) / xScale + halfheight;

                if( srcX > 0 && srcX < width - 1 && srcY > 0 && srcY < height - 1 )
                {
                    // The index is built from truncated row and column values.
                    savePixels[ ( y ) * width + x ] = pixels[ (int)srcY * width + (int)srcX ];
                }
                else
                {
                    // Sources outside the image, or on its outermost rows and columns, give 0,
                    // which is transparent black in ARGB.
                    savePixels[ ( y ) * width + x ] = 0;
                }
            }
        }

        return bi;
    }

    public BufferedImage filter_hmmm( BufferedImage bi )
    {
        int[] savePixels = ( ( DataBufferInt ) bi.getRaster().getDataBuffer() ).getData();
        int[] pixels     = new int[ savePixels.length ];
        System.arraycopy( savePixels, 0, pixels, 0, savePixels.length );

        int width            = bi.getWidth();
        int height           = bi.getHeight();

        Rectangle fromRect = new Rectangle(0, 0, width, height);

        // Corners of the target quadrilateral; only the bottom-right one is moved, 20 pixels
        // inward on each axis.
        Point nw = new Point(0, 0);
        Point ne = new Point(width, 0);
        Point se = new Point(width - 20, height -20);
        Point sw = new Point(0, height);

        int dx = fromRect.width;
        int dy = fromRect.height;
        double invDX = 1.0/dx;
        double invDY = 1.0/dy;

        double aa, x1, y1, x2, y2, xin, yin, dxin, dyin;
        int pixelValue;
        int toPixel;

        for (int a=0; a<dx; a++)
        {
            aa = a*invDX;

            // For column a, fraction aa picks a point on the top edge and one on the bottom edge,
            // and the inner loop walks between them in dy steps. For a 100 by 100 image at a = 50,
            // row b samples (50 - 0.1b, 0.9b).
            x1 = nw.x + (ne.x-nw.x)*aa;
            y1 = nw.y + (ne.y-nw.y)*aa;

            x2 = sw.x + (se.x-sw.x)*aa;
            y2 = sw.y + (se.y-sw.y)*aa;

            xin = x1; yin = y1;
            dxin = (x2-x1)*invDY;
            dyin = (y2-y1)*invDY;
            toPixel = fromRect.x + a + fromRect.y*width;
            for (int b=0; b<dy; b++)
            {
                // Coordinates are clamped into the image before truncation, so edge pixels repeat
                // rather than indexing out of range.
                if (xin<0.0)
                {
                    xin = 0.0;
                }

                if (xin >= width)
                {
                    xin = width - 1;
                }

                if (yin<0.0)
                {
                    yin = 0.0;
                }

                if (yin >= height)
                {
                    yin = height - 1;
                }

                pixelValue = pixels[(int)xin + ((int)yin)*width];
                savePixels[toPixel] = pixelValue;
                xin += dxin;
                yin += dyin;
                // Adding width moves the destination one row down in the same column.
                toPixel += width;
            }

        }

        return bi;
    }
}
