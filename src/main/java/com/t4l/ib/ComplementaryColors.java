/*
 * Turns a Paint into six related opaque colors. A Color is used directly; a texture paint is first
 * reduced to one color by drawing its image into a 2x2 image and reading one pixel. get(Color)
 * always uses the monochromatic scheme; get_complementary is reachable only by calling it
 * directly. Both schemes output three brightness steps of the input's hue, then the same three
 * steps of a second hue or saturation.
 */
package com.t4l.ib;

import com.t4l.awt.IsTexturePaint;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.PixelUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;

public class ComplementaryColors
{

    /**
     * Other Paint types throw IllegalArgumentException; a null p also reaches the else branch and
     * fails on getClass with a NullPointerException.
     */
    public static Color[] get(Paint p)
    {
        if(p instanceof Color)
        {
            return get((Color)p);
        }
        else if(p instanceof IsTexturePaint)
        {
            return get( ((IsTexturePaint)p).getImage() );
        }
        else
            throw new IllegalArgumentException("Cannot calculate complimentary colors from type " + p.getClass());
    }

    /**
     * The pixel is copied into an int before checkinImage hands the scratch image back, so nothing
     * reads it afterwards.
     */
    public static Color[] get(java.awt.image.BufferedImage bi)
    {
        // Scale the image down to 2x2 and sample one pixel as its average color
        java.awt.image.BufferedImage p = ImageUtilities.checkoutImage(2,2,2, true);
        java.awt.Graphics2D g2 = p.createGraphics();
        g2.drawImage(bi, 0,0, 2,2, null);
        g2.dispose();
        int pixel = p.getRGB(1,1);
        ImageUtilities.checkinImage(p);

        // Alpha is dropped here, so the seed color is opaque even for translucent textures.
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >>  8) & 0xff;
        int b = (pixel >>  0) & 0xff;
        return get(new Color(r,g,b));

    }

    public static Color[] get(int r, int g, int b)
    {
        return get(new Color(r,g,b));
    }

    public static Color[] get(Color c)
    {
        return get_monochromatic(c);
    }

    public static Color[] get_complementary(Color c)
    {
        Color[] ret = new Color[6];
        int rCount = 0  ;

        int a = c.getAlpha();
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();

        // HSB[0] = hue, HSB[1] = saturation, HSB[2] = brightness
        float HSB[] = Color.RGBtoHSB(r,g,b,null);

        float phue = 0f;
        float psat = 0f;
        float pbri = 0f;

        float bShift;
        // Example: brightness 0.5 gives steps 0.5, 0.65, 0.80; brightness 0.9 gives 0.9, 0.75,
        // 0.60. The 0.70 split keeps all three steps inside 0..1.
        if(HSB[2] < 0.70f) // darker colors get brighter shades, brighter ones darker
        {
            bShift = 0.15f;
        }
        else
        {
            bShift = -0.15f;
        }

        float nhue = HSB[0];
        float nsat = HSB[1];

        int nalpha = 0;
        // Three shades of the original hue
        for(int i = 0; i < 3; i++)
        {
            float nbri = HSB[2] + (bShift * (float)i);
            int npixel = Color.HSBtoRGB(nhue, nsat, nbri);

            nalpha = (npixel >> 24) & 0xff;
            r = (npixel >> 16) & 0xff;
            g = (npixel >>  8) & 0xff;
            b = (npixel >>  0) & 0xff;


            // Color(r,g,b) is opaque, so the input's alpha never reaches the output.
            ret[rCount++] = new Color(r, g, b);
        }

        System.out.println("Original hue = " + nhue);

        // Shift the hue by 162 degrees and wrap it into the 0..1 range
        nhue += 0.45f;
        // Example: hue 0.8 plus 0.45 is 1.25, which within360 brings back to 0.25.
        nhue = within360(nhue);


        System.out.println("New hue = " + nhue);

        // Three shades of the shifted hue
        for(int i = 0; i < 3; i++)
        {
            float nbri = HSB[2] + (bShift * (float)i);
            int npixel = Color.HSBtoRGB(nhue, nsat, nbri);


            nalpha = (npixel >> 24) & 0xff;
            r = (npixel >> 16) & 0xff;
            g = (npixel >>  8) & 0xff;
            b = (npixel >>  0) & 0xff;


            ret[rCount++] = new Color(r, g, b);
        }

        return ret;
    }

    /**
     * Values above 1 lose 1 once and negatives map to 1 minus their size, e.g. -0.1 becomes 0.9;
     * inputs up to 2 end in range, and the only caller passes at most 1.45.
     */
    private static float within360(float n)
    {
        if(n < 0)
        {
            n = -n;
            n = 1f - n;
        }
        else if(n > 1)
        {
            n -= 1f;
        }
        return n;
    }

    public static Color[] get_monochromatic(Color c)
    {
        Color[] ret = new Color[6];
        int rCount = 0  ;

        int a = c.getAlpha();
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();

        // HSB[0] = hue, HSB[1] = saturation, HSB[2] = brightness
        float HSB[] = Color.RGBtoHSB(r,g,b,null);

        float phue = 0f;
        float psat = 0f;
        float pbri = 0f;

        float bShift;
        if(HSB[2] < 0.70f) // darker colors get brighter shades, brighter ones darker
        {
            bShift = 0.15f;
        }
        else
        {
            bShift = -0.15f;
        }

        float nhue = HSB[0];
        float nsat = HSB[1];

        // Three shades of the original hue
        for(int i = 0; i < 3; i++)
        {
            float nbri = HSB[2] + (bShift * (float)i);
            int npixel = Color.HSBtoRGB(nhue, nsat, nbri);

            int nalpha = (npixel >> 24) & 0xff;
            r = (npixel >> 16) & 0xff;
            g = (npixel >>  8) & 0xff;
            b = (npixel >>  0) & 0xff;

            ret[rCount++] = new Color(r, g, b);
        }

        System.out.println("Original hue = " + nhue);

        // Pick a second hue (or saturation) depending on the hue range
        if(nhue >= 0.000f && nhue < 0.083f) // Red->Orange -> shift higher
        {
            nhue += 0.055f;
        }
        else if(nhue >= 0.083f && nhue < 0.166f) // Orange -> move to blue
        {
            // Example: hue 0.1 becomes 0.516; the largest input here, just under 0.166, stays
            // under 1 without wrapping.
            nhue += 0.416f; // 150D
        }
        else if(nhue >= 0.166f && nhue < 0.500f) // Green->"yellow green"
        {
            // Example: hue 0.3 becomes 0.189; the smallest input, 0.166, gives 0.055, so the
            // result never goes negative.
            nhue -= 0.111f; // 40D
        }
        else if(nhue >= 0.500f && nhue < 0.611f)
        {
            // Example: hue 0.55 becomes 0.078.
            nhue -= 0.472f; // 170D
        }
        else if(nhue >= 0.611f && nhue < 0.833f) // Blue -> desaturate
        {
            // In this range the hue stays the same and only saturation falls; a saturation of 0.5
            // clamps to 0, so the second three colors become grays.
            nsat = PixelUtils.clamp(nsat - 0.60f, 0f,1f);
        }
        else if(nhue >= 0.833f)
        {
            // Also keeps the hue and lowers saturation, by 0.40, clamped at 0.
            nsat = PixelUtils.clamp(nsat - 0.40f, 0f,1f);
        }


        System.out.println("New hue = " + nhue);

        // Three shades of the second hue
        for(int i = 0; i < 3; i++)
        {
            // Same brightness steps as the first loop, so ret[i] and ret[i+3] are shades at equal
            // brightness.
            float nbri = HSB[2] + (bShift * i);

            int npixel = Color.HSBtoRGB(nhue, nsat, nbri);


            int nalpha = (npixel >> 24) & 0xff;
            r = (npixel >> 16) & 0xff;
            g = (npixel >>  8) & 0xff;
            b = (npixel >>  0) & 0xff;

            ret[rCount++] = new Color(r, g, b);

        }

        return ret;
    }

}
