/*
 * Applies a circular ripple distortion to an image in place. The center, diameter, wavelength and
 * amplitude are stored as fractions of the image size, and filterSource turns them into pixel
 * units. Each pixel inside the circle is replaced by a pixel sampled from a copy of the original.
 * The sample is offset by a sine of the pixel's distance from the center, and that offset shrinks
 * to zero at the rim. The editor is created lazily and kept out of serialization, and clone copies
 * only the five parameters.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.RippleEditor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Ripple extends SourceFilter {
    @Override
    public String getName() { return "fxRipple"; }

    /**
     * The defaults put the ripple at the image center with a diameter of half the shorter side,
     * because filterSource multiplies cx and cy by width and height and diameter by the smaller of
     * the two.
     */
    public static float DEFAULT_CX = 0.5f;
    public static float DEFAULT_CY = 0.5f;
    public static float DEFAULT_DIAMETER = 0.5f;
    public static float DEFAULT_WAVELENGTH = 0.2f;
    public static float DEFAULT_AMPLITUDE = 0.2f;

    float cx; // Center point
    float cy;
    float diameter; // Fractional texture size
    float wavelength;
    float amplitude;
    transient RippleEditor editor;

    public Ripple() {
        this(DEFAULT_CX, DEFAULT_CY, DEFAULT_DIAMETER, DEFAULT_WAVELENGTH, DEFAULT_AMPLITUDE);
    }
    
    public Ripple(float cx, float cy, float diameter, float wavelength, float amplitude) {
        this.cx = cx;
        this.cy = cy;
        this.diameter = diameter;
        this.wavelength = wavelength;
        this.amplitude = amplitude;
    }

    public float getAmplitude() { return amplitude; }
    public void setAmplitude(float a) { amplitude = a; }
    public float getWavelength() { return wavelength; }
    public void setWavelength(float a) { wavelength = a; }
    public float getCx() { return cx; }
    public void setCx(float a) { cx = a; }
    public float getCy() { return cy; }
    public void setCy(float a) { cy = a; }
    public float getDiameter() { return diameter; }
    public void setDiameter(float a) { diameter = a; }

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) editor = new RippleEditor(this);
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor e) {
        if (e instanceof RippleEditor) {
            editor = (RippleEditor)e;
            e.setImageFilter(this);
        } else
            editor  = new RippleEditor(this);
    }

    @Override
    public void filterSource(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();
        float centerX = width * cx;
        float centerY = height * cy;
        float fdiameter = Math.min(width, height) * diameter;
        // Wavelength and amplitude scale with the diameter. For a 200x100 image with the defaults,
        // fdiameter is 50, fwavelength is 50*0.2*0.5 = 5 and famplitude is 5.
        float fwavelength = fdiameter * wavelength * 0.5f;
        float famplitude = fdiameter * amplitude * 0.5f;
        WritableRaster raster = bi.getRaster();
        final int arraySize = width * height;        
        int[] savePixels = Closet.getIntArray(arraySize);
        raster.getDataElements( 0, 0, width, height, savePixels );                                
        // A second pooled array keeps the untouched source, so samples read later in the loop
        // never see pixels that were already displaced.
        int [] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        float radius = fdiameter/2;
        // The square that bounds the circle is clipped to the image. In the example, centerX 100,
        // centerY 50 and radius 25 give x 75 to 124 and y 25 to 74.
        int startx = (int)(centerX-radius);
        int starty = (int)(centerY-radius);
        int endx = (int)(startx+fdiameter);
        int endy = (int)(starty+fdiameter);
        if (startx < 0) startx = 0;
        if (starty < 0) starty = 0;
        if (endx > width) endx = width;
        if (endy >  height) endy = height;
        
        // Displace each pixel inside the circle by a sine wave that fades toward the edge.
        for(int py=starty;py<endy;py++) {
            for(int px=startx;px<endx;px++) {
                float dx = px-centerX;
                float dy = py-centerY;
                float distance = (float)Math.sqrt(dx*dx + dy*dy);

                if(distance < radius) {
                    // Strength falls linearly from famplitude at the center to zero at the rim. At
                    // distance 11.25 in the example, ta is 5*13.75/25 = 2.75 and sin(11.25/5*2π) =
                    // 1, so amount is 2.75.
                    float ta = famplitude * ( (radius-distance) / radius );
                    float amount = ta * (float)Math.sin(distance / fwavelength * (float)Math.PI * 2);

                    // The same offset is added to both axes, so the sample point moves diagonally;
                    // tx reduces to px + amount.
                    float tx = centerX+dx+amount;
                    float ty = centerY+dy+amount;

                    // Adding 0.5 before truncating rounds the sample position. Clamping keeps it
                    // inside the image when the offset points past an edge.
                    int nx = (int)clamp((int) (tx + 0.5f), 0, width - 1);
                    int ny = (int)clamp((int) (ty + 0.5f), 0, height - 1);                    
                    savePixels[(py * width + px)] = pixels[(ny  * width + nx)];
                }
            }
        }        
        raster.setDataElements( 0, 0,  bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }
    
    /**
     * Returns x bounded to [a, b]; this assumes a <= b.
     */
    public static float clamp(float x, float a, float b) {
        return x < a ? a : (x > b ? b : x);
    }

    @Override
    public Object clone() { return new Ripple(cx, cy, diameter, wavelength, amplitude); }
  
}
