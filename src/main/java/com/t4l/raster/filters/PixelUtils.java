/*
 * Static helpers for 32-bit ARGB pixels, with alpha in bits 24-31, red in 16-23, green in 8-15 and
 * blue in 0-7. They clamp values, average one pixel in place, adjust brightness and alpha, convert
 * to and from java.awt.Color, compute intensity and convert to HSB. adjustBrightness maps its
 * single 0..1 amount onto darken or lighten, and both keep the alpha byte. RGBtoHSB and HSBtoRGB
 * share a 0..255 scale for all three components, so one's output can feed the other.
 * RGBtoHSB_COLOR instead gives 0..1 values and keeps its work in static fields.
 */
package com.t4l.raster.filters;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PixelUtils
{
    public static int clamp ( int x, int a, int b )
    {
        return ( x < a ) ? a : ( x > b ) ? b : x;
    }

    public static float clamp ( float x, float a, float b )
    {
        return ( x < a ) ? a : ( x > b ) ? b : x;
    }

    /**
     * Writes, in place, the average red, green and blue of the pixels the two loops visit that lie
     * inside the image and off row y and column x, keeping the pixel's own alpha; if no such pixel
     * is visited the pixel is left as it was. The image must be backed by a DataBufferInt or the
     * cast throws ClassCastException, and x and y index the array directly.
     */
    public static void antialiasPixel ( BufferedImage bi, int x, int y )
    {
        int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();

        int width    = bi.getWidth();
        int height   = bi.getHeight();
        int r        = 0;
        int g        = 0;
        int b        = 0;
        int c        = 0;

        for( int py = y - 1; py < y + 1; py++ )
        {
            if( py >= 0 && py < height )
            {
                if( py == y ) continue;
                for( int px = x - 1; px < x + 1; px++ )
                {
                    if( px >= 0 && px < width )
                    {
                        if( px == x ) continue;
                        c++;
                        r += ( pixels[py * width + px] >> 16 ) & 0xff;
                        g += ( pixels[py * width + px] >> 8  ) & 0xff;
                        b += ( pixels[py * width + px] >> 0  ) & 0xff;
                    }
                }
            }
        }

        int alpha = ( pixels[y * width + x] >> 24 ) & 0xff;

        if( c > 0 )
        {
            // Each channel sum is divided by c with truncation, e.g. a red sum of 201 over c = 2
            // gives 100.
            int rgb = alpha << 24 | r / c << 16 | g / c << 8 | b / c << 0;
            pixels[y * width + x] = rgb;
        }
    }

    /**
     * Adjust the brightness of a pixel; amount runs from 0 (darkest) to 1 (lightest).
     * 0.5 leaves the pixel unchanged.
     */
    public static int adjustBrightness ( int pixel,  float amount )
    {
        if( amount > 1F ) amount = 1F;
        if( amount < 0F ) amount = 0F;

        int p;
        if( amount == 0.5F )
        {
             p = pixel;
        }
        else if( amount < 0.5F )
        {
             // Example: amount 0.25 calls darken with 0.5, which subtracts 127 from each channel,
             // stopping at 0.
             p = darken ( pixel, amount * 2F );
        }
        else
        {
             // Example: amount 0.75 calls lighten with 0.5, which adds 127 to each channel, capped
             // at 255.
             p = lighten( pixel, ( amount - 0.5F ) * 2F );
        }

        return p;
    }

    /**
     * Lighten a pixel by amount (0 to 1), keeping its alpha.
     */
    public static int lighten ( int pixel, float amount )
    {
        int alpha = ( pixel >> 24 ) & 0xff;
        int r     = ( pixel >> 16 ) & 0xff;
        int g     = ( pixel >>  8 ) & 0xff;
        int b     = ( pixel >>  0 ) & 0xff;

        // Each channel rises by i and saturates at 255; amount 0.5 gives i = 127, so 100 becomes
        // 227 and 200 becomes 255, and testing against 255 - i before adding keeps the result
        // within one byte.
        int i = (int)( 255F * amount );

        if( r >= 255 - i )
        {
            r = 255;
        }
        else
        {
            r += i;
        }
        if( g >= 255 - i )
        {
            g = 255;
        }
        else
        {
            g += i;
        }
        if( b >= 255 - i )
        {
            b = 255;
        }
        else
        {
            b += i;
        }

        return alpha << 24 | r << 16 | g << 8 | b << 0;
    }

    /**
     * Darken a pixel by amount (0 to 1), keeping its alpha.
     */
    public static int darken(int pixel, float amount)
    {
        int alpha = ( pixel >> 24 ) & 0xff;
        int r     = ( pixel >> 16 ) & 0xff;
        int g     = ( pixel >>  8 ) & 0xff;
        int b     = ( pixel >>  0 ) & 0xff;

        // Each channel drops by i and stops at 0; amount 0.5 gives i = 127, so 200 becomes 73 and
        // 100 becomes 0.
        int i = (int)(255 * amount);

        if( r <= i )
        {
            r = 0;
        }
        else
        {
            r -= i;
        }
        if( g <= i )
        {
            g = 0;
        }
        else
        {
            g -= i;
        }
        if( b <= i )
        {
            b = 0;
        }
        else
        {
            b -= i;
        }

        return alpha << 24 | r << 16 | g << 8 | b << 0;
    }

    public static int setAlpha(int pixel, float amount)
    {
        int r = ( pixel >> 16 ) & 0xff;
        int g = ( pixel >>  8 ) & 0xff;
        int b = ( pixel >>  0 ) & 0xff;

        // The alpha byte becomes 255 * amount truncated, e.g. 0.5 gives 127, while red, green and
        // blue are copied unchanged.
        int alpha = (int)(255 * amount);

        return alpha << 24 | r << 16 | g << 8 | b << 0;
    }

    public static int color2int(Color c)
    {
        return c.getAlpha() << 24 | c.getRed() << 16 | c.getGreen() << 8 | c.getBlue() << 0;
    }

    public static Color int2color(int i)
    {
        // java.awt.Color takes red, green, blue, alpha in that order, so the top byte is passed
        // last.
        return new Color(
            i >> 16 & 0xff,
            i >>  8 & 0xff,
            i >>  0 & 0xff,
            i >> 24 & 0xff);
    }

    public static int getIntensity     (int pixel)
    {
        return getIntensity( ( pixel >> 16 ) & 0xff, ( pixel >> 8 ) & 0xff, ( pixel >> 0 ) & 0xff);
    }

    public static int getIntensity(int r, int g, int b)
    {
        // Weights 0.3, 0.59 and 0.11 sum to 1 and the result is truncated; pure red 255,0,0 gives
        // 76.
        return (int)((0.3) * r + (0.59) * g + (0.11) * b);
    }

    /**
     * Takes 0..255 channels and fills hsb, allocating a 3-element array when it is null.
     */
    public static float[] RGBtoHSB(int ri, int gi, int bi, float[] hsb)
    {
        if (hsb == null)
        {
            hsb = new float[3];
        }

        float max, min, h, s, v, r, g, b, dif;

        r = ri;
        g = gi;
        b = bi;

        hsb[0] = 0F;
        hsb[1] = 0F;
        hsb[2] = 0F;

        max = ( r >= g && r >= b ) ? r : ( g >= b ) ? g : b;
        min = ( r <= g && r <= b ) ? r : ( g <= b ) ? g : b;

        // Black returns all zeros here, before dif / max could divide by zero.
        if (max <= 0F)
        {
            return hsb;
        }

        dif = max - min;

        if ( max > min )
        {
            // The largest channel picks a 60-degree sector. When red is largest and b > g, 360 is
            // added so the hue lands in 300..360. Pure green 0,255,0 gives 120 degrees.
            if      (g == max) h = ((b - r) / dif) * 60F + 120;
            else if (b == max) h = ((r - g) / dif) * 60F + 240;
            else if (b >  g  ) h = ((g - b) / dif) * 60F + 360;
            else               h = ((g - b) / dif) * 60F;
            if (h < 0.0F) h = h + 360F;
        }
        else
            h = 0F;

        // Degrees are rescaled to 0..255, so 120 becomes 85; saturation is dif over max on that
        // scale and brightness is the largest channel.
        h = h * 255F / 360F;
        s = (dif / max) * 255F;
        v = max;

        hsb[0] = clamp ( h, 0F, 255F );
        hsb[1] = clamp ( s, 0F, 255F );
        hsb[2] = clamp ( v, 0F, 255F );

        return hsb;
    }

    /**
     * Hue goes back to degrees, max is v and min is v less v * s / 255; the hue's sector picks
     * which channel is max, which is min and which ramps between them.
     */
    public static int[] HSBtoRGB(float h, float s, float v,int[] rgb)
    {
        float r, g, b;

        if (rgb == null)
        {
            rgb = new int[3];
        }

        rgb[0] = 0;
        rgb[1] = 0;
        rgb[2] = 0;

        if (s == 0.0F)
        {
            r = (int) v;
            g = (int) v;
            b = (int) v;
        }
        else
        {
            float max, dif, min;

            h = h * 360F / 255F;
            max = v;
            dif = v * s / 255F;
            min = v - dif;

            // Example: h 85, s 255, v 255 gives 120 degrees, dif 255 and min 0, landing in the h <
            // 180 branch with g 255 and r and b 0.
            if (h < 60)
            {
                r = max;
                b = min;
                g = min + dif * h / 60F;
            }
            else if (h < 120)
            {
                g = max;
                b = min;
                r = min - dif * (h - 120) / 60F;
            }
            else if (h < 180)
            {
                g = max;
                r = min;
                b = min + dif * (h - 120) / 60F;
            }
            else if (h < 240)
            {
                b = max;
                r = min;
                g = min - dif * (h - 240) / 60F;
            }
            else if (h < 300)
            {
                b = max;
                g = min;
                r = min + dif * (h - 240) / 60F;
            }
            else if (h <= 360)
            {
                r = max;
                g = min;
                b = min - dif * (h - 360) / 60F;
            }
            else
            {
                // A hue beyond 360 degrees, i.e. h above 255 on input, yields black.
                r = 0;
                g = 0;
                b = 0;
            }
        }
        rgb[0] = (int) r;
        rgb[1] = (int) g;
        rgb[2] = (int) b;
        return rgb;
    }

    /**
     * Working values of RGBtoHSB_COLOR, held in static fields and so shared by every caller.
     */
    static float hueT;
    static float saturationT;
    static float brightnessT;

    static float cmax;
    static float cmin;
    static float redc;
    static float greenc;
    static float bluec;

    /**
     * RGBtoHSB_COLOR overwrites and returns this same array on each call, so a caller that keeps a
     * result must copy it before the next call, and concurrent calls share it.
     */
    static float[] HSB_RESULT = new float[3];
    public final static float[] RGBtoHSB_COLOR(int r, int g, int b)
    {
        //Compute Maximum Colour
        cmax = (r > g) ? r : g; if (b > cmax) cmax = b;
        //Compute Minimum Colour
        cmin = (r < g) ? r : g; if (b < cmin) cmin = b;
        //Brightness
        brightnessT = (cmax / 255.0f);

        //Saturation
        if (cmax != 0) saturationT = ((cmax - cmin) / cmax);
        else           saturationT = 0;
        if (saturationT == 0)
        {
            hueT = 0;
        }
        else
        {
            // Distances of each channel from the maximum as fractions of the range; cmax - cmin is
            // positive here because saturation is nonzero.
            redc     = (cmax - r) / (cmax - cmin);
            greenc   = (cmax - g) / (cmax - cmin);
            bluec    = (cmax - b) / (cmax - cmin);
            //Hue
            if (r == cmax) hueT = bluec - greenc;
            else if (g == cmax) hueT = 2.0f + redc - bluec;
            else hueT = 4.0f + greenc - redc;
            // Hue is in sixths of a turn before this division, giving 0..1; green 0,255,0 yields 2
            // + 1 - 1 = 2, then 1/3.
            hueT = hueT / 6.0f;
            if (hueT < 0) hueT = hueT + 1.0f;
        }

        HSB_RESULT[0] = hueT;
        HSB_RESULT[1] = saturationT;
        HSB_RESULT[2] = brightnessT;

        return HSB_RESULT;
    }
}
