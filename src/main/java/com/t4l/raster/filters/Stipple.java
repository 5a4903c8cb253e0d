/*
 * Renders an image as a dot, scribble or crosshatch pattern. Each pixel is replaced by a value
 * sampled from one of four tiled pattern images, and the pixel's brightness picks which tile.
 * filterSource looks up the four resource names for the current pattern, loads each one,
 * optionally resizes it by scale and turns it into a gray array. It then walks the target pixels
 * row by row while a tile cursor wraps over the tile size. With preservecolor the pattern darkens
 * the original colour and the result is flattened onto white; otherwise the pixel becomes a plain
 * gray level.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.StippleEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.net.URL;

/**
 * A stipple is a pattern of dots used to render an image.
 */

public class Stipple extends SourceFilter {
    /**
     * Pattern selectors are compared against pattern in filterSource. Any value other than
     * PATTERN_SCRIBBLE or PATTERN_CROSSHATCH falls back to the stipple set.
     */
    public static int PATTERN_STIPPLE = 0;
    public static int PATTERN_SCRIBBLE = 1;
    public static int PATTERN_CROSSHATCH = 2;

    /**
     * Four tiles per pattern, loaded from resources/stipples next to this class. They are ordered
     * from the lightest band (index 0, used for gray 151..200) to the darkest (index 3, used for
     * gray 0..50).
     */
    private final String[] stipplePatterns = new String[] {
        "stipple1.png", "stipple2.png", "stipple3.png", "stipple4.png"
    };

    private final String[] scribblePatterns = new String[] {
        "scribble1.png", "scribble2.png", "scribble3.png", "scribble4.png"
    };

    private final String[] crosshatchPatterns = new String[] {
        "crosshash1.png", "crosshash2.png", "crosshash3.png", "crosshash4.png"
    };

    static int DEFAULT_PATTERN = PATTERN_STIPPLE;
    static boolean DEFAULT_PRESERVECOLOR = false;
    
    int pattern;
    boolean preservecolor;
    /**
     * Resize factor applied to every tile before sampling; 1 keeps tiles at their stored size. It
     * is not a constructor argument.
     */
    float scale = 1f;
    public String getName() {
        return "fxStipple";
    }
    
    public Stipple() {
        this(DEFAULT_PATTERN, DEFAULT_PRESERVECOLOR);
    }

    public Stipple(int pattern, boolean preservecolor) {
        this.pattern = pattern;
        this.preservecolor = preservecolor;
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }
    
    public float getScale() {
        return scale;
    }
    
    public void setScale(float scale) {
        this.scale = scale;
    }
    
    public boolean isPreservecolor() {
        return preservecolor;
    }

    public void setPreservecolor(boolean preservecolor) {
        this.preservecolor = preservecolor;
    }
    
    public void filterSource(BufferedImage bi) {
        // Picks the resource list for the current pattern. The loop below indexes all four gray
        // arrays with the first tile's width and wraps at its height, so the four tiles must share
        // dimensions after scaling.
        String[] patterns;
        if (pattern == PATTERN_SCRIBBLE) {
            patterns = scribblePatterns;
        } else if (pattern == PATTERN_CROSSHATCH) {
            patterns = crosshatchPatterns;
        } else {
            patterns = stipplePatterns;
        }

        URL src = Stipple.class.getResource("resources/stipples/" + patterns[0]);
        BufferedImage t = scaleImage(ImageUtilities.createBufferedImage(src));
        int twidth = t.getWidth();
        int theight = t.getHeight();
        // Gray values are copied into an int array, so the tile image is no longer needed and is
        // handed back with checkinImage right after.
        int[] gray1 = getGrayscale(t);
        ImageUtilities.checkinImage(t);
        
        src = Stipple.class.getResource("resources/stipples/" + patterns[1]);
        t = scaleImage(ImageUtilities.createBufferedImage(src));
        int gray2[] = getGrayscale(t);
        ImageUtilities.checkinImage(t);
        
        src = Stipple.class.getResource("resources/stipples/" + patterns[2]);
        t = scaleImage(ImageUtilities.createBufferedImage(src));
        int gray3[] = getGrayscale(t);
        ImageUtilities.checkinImage(t);
        
        src = Stipple.class.getResource("resources/stipples/" + patterns[3]);
        t = scaleImage(ImageUtilities.createBufferedImage(src));
        int gray4[] = getGrayscale(t);
        ImageUtilities.checkinImage(t);
        
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster(); 
        int arraySize = width * height;
        // Pixels are read as packed ints and unpacked as ARGB below, so the raster must store one
        // int per pixel, as TYPE_INT_ARGB does.
        int savePixels[] = Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, savePixels);
        int rgb;
        int i;
        int x;
        int y;
        int alpha, r, g, b, tval;
        int tx = 0;
        int ty = 0;
        
        int gray;

        for(y=0; y < height; y++){
           for(x=0; x < width; x++){
               i = y * width + x;
               int pixel = savePixels[i];
               alpha = (pixel >> 24) & 0xff;
               r = (pixel >> 16) & 0xff;
               g = (pixel >> 8) & 0xff;
               b = (pixel >> 0) & 0xff;
               
               // Weighted luma. For example, r=200, g=100, b=50 gives 60 + 59 + 5.5 = 124.5,
               // truncated to 124. That falls in the 101..150 band and samples the second tile.
               gray = (int)(0.3 * r + 0.59 * g + 0.11 * b);
               // Wraps the column cursor for images wider than the tile: with twidth 32, image
               // column 32 reads tile column 0 again.
               if (tx >= twidth) {
                   tx = 0;
               }

               // Pixels brighter than 200 stay white whatever the pattern. Each band excludes its
               // lower bound, so gray 150 uses gray2 while 151 uses gray1.
               if (gray > 200) {
                   tval = 255;
               } else if (gray > 150) {
                   tval = gray1[twidth * ty + tx];
               } else if (gray > 100) {
                   tval = gray2[twidth * ty + tx];
               } else if (gray > 50) {
                   tval = gray3[twidth * ty + tx];
               } else {
                   tval = gray4[twidth * ty + tx];
               }
               
               tx++;

               // Scales each channel by tval/255. A black sample (0) turns the pixel black and a
               // white one (255) leaves it unchanged; r=200 with tval 128 gives 200*128/255 = 100.
               // Alpha is kept.
               if (preservecolor) {
                   r = r * tval / 255;
                   g = g * tval / 255;
                   b = b * tval / 255;
                   rgb = (alpha << 24 | r << 16 | g << 8 | b << 0);
               } else {
                   // Without colour the output is the tile's gray value in all three channels,
                   // with the original alpha.
                   rgb = (alpha << 24 | tval << 16 | tval << 8 | tval << 0);
               }
               savePixels[i] = rgb;
            }
            // ty advances once per image row and wraps at theight, so the tile repeats vertically
            // as well as horizontally.
            ty++;
            tx = 0;
            if (ty >= theight){
                // Resetting tx here has no effect, because tx is already reset after every
                // row.
                tx = 0;
                ty = 0;
            }
        }
        // Writes the changed pixels back into bi, then returns the work array and all four gray
        // arrays with putIntArray.
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(gray1);
        Closet.putIntArray(gray2);
        Closet.putIntArray(gray3);
        Closet.putIntArray(gray4);
        
        if (preservecolor) {
            // flatten the result onto a white background
            {
                 // c is filled with opaque white before bi is drawn on it, so partly transparent
                 // pixels blend with white. The opaque copy drawn back then covers every pixel of
                 // bi.
                 BufferedImage c = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
                 Graphics2D g2 = c.createGraphics();
                 g2.setColor(Color.white);
                 g2.fillRect(0, 0, width, height);
                 g2.drawImage(bi, 0, 0, null);
                 g2.dispose();

                 g2 = bi.createGraphics();
                 g2.drawImage(c, 0, 0, null);
                 g2.dispose();

                 ImageUtilities.checkinImage(c);
             }
        }
    }

    /**
     * Returns the input as is when scale is 1. Otherwise it returns a new bilinearly resized
     * image: scale 0.5 turns a 64x64 tile into 32x32.
     */
    private BufferedImage scaleImage(BufferedImage bi) {
        if (scale != 1f) {
            AffineTransform tx = new AffineTransform();
            tx.scale(scale, scale);
            AffineTransformOp op =  new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR); 
            bi = op.filter(bi, null);
        }
        return bi;
    }

    /**
     * Replaces each packed pixel with its weighted gray 0..255 in an int array taken from Closet.
     * The caller returns that array with putIntArray.
     */
    private int[] getGrayscale(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster(); 
        int arraySize = width * height;
          int pixels[] = Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, pixels);
        int i;
        int r, g, b;
        int gray;
        for(i=0; i < pixels.length; i++){
               int pixel = pixels[i];
               r = (pixel >> 16) & 0xff;
               g = (pixel >> 8) & 0xff;
               b = (pixel >> 0) & 0xff;
               gray = (int)(0.3 * r + 0.59 * g + 0.11 * b);
            pixels[i] = gray;
        }
        return pixels;
    }

    public Object clone() {
        return new Stipple(pattern, preservecolor);
    }

    transient StippleEditor editor;
    
    public ImageFilterEditor getEditor() {
        // The editor is created on first request and the same instance is reused afterwards.
        if (editor == null) {
            editor = new StippleEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor e) {
        if (e instanceof StippleEditor) {
            editor = (StippleEditor) e;
            e.setImageFilter(this);
        } else {
            e = new StippleEditor(this);
        }
    }
 
    /**
     * Multiplies scale by the magnification for one pass on the preview, then sets it to 1.
     * Magnification 0.25 shrinks the tiles to a quarter, so the pattern keeps its proportion to
     * the smaller preview. The bi argument is not used.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D imageBounds, double magnification) {
        synchronized (syncLock){
            setScale((float)(getScale() * magnification));
            filter(preview);
            setScale(1);
        }
        return true;
    }

}
