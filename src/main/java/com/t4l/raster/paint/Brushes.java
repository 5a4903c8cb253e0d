/*
 * Keeps a registry of the public brush factories, keyed by each factory's getName, and turns an
 * image's alpha into an inverted black mask. The static initializer passes initialize to
 * MiscAWT.runInEventDispatchThread, and getBrushes also calls it. Because initialize is
 * synchronized and returns early once hash is set, the table is built only once.
 */
package com.t4l.raster.paint;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.util.Hashtable;

public class Brushes
{
    public static final AbstractBrushFactory CRAYON_BRUSH =  new CrayonBrush();
    public static final AbstractBrushFactory PEN_BRUSH =     new PenBrush();
    public static final AbstractBrushFactory DRY_BRUSH =     new DryBrush();
    public static final AbstractBrushFactory ROUND_BRUSH =   new RoundBrush();
    public static final AbstractBrushFactory SQUARE_BRUSH =  new SquareBrush();
    public static final AbstractBrushFactory SLANTL_BRUSH =  new SlantLeftBrush();
    public static final AbstractBrushFactory SLANTR_BRUSH =  new SlantRightBrush();

    public static String DEFAULT_BRUSH = "a.00round3d.snippet";
    
    public static float DEFAULT_SOFTNESS = .02f;
    
    /**
     * Stays null until initialize runs; getBrushes returns this same table, not a copy.
     */
    static Hashtable<String,AbstractBrushFactory> hash;
    
    static {
        MiscAWT.runInEventDispatchThread(true,false,new Runnable() { public void run() { initialize(); }});
    }
    
    public static synchronized void initialize()
    {
        if(hash == null) {
            hash = new Hashtable<String,AbstractBrushFactory>();
            long startTime = System.currentTimeMillis();
            // registers every public *_BRUSH factory field by its name
            Field[] fields = Brushes.class.getFields();
            for(int i = 0; i < fields.length; i++) {
                // The name test alone would also match DEFAULT_BRUSH, but the type test rejects
                // that field because String is not assignable from AbstractBrushFactory. Factories
                // are keyed by getName, so when two factories share a name, only the one
                // registered last remains.
                if(fields[i].getName().endsWith("_BRUSH") && fields[i].getType().isAssignableFrom(AbstractBrushFactory.class)) {
                    try {
                        AbstractBrushFactory brush = (AbstractBrushFactory)fields[i].get(null);
                        hash.put(brush.getName(),brush);
                    } catch(Throwable t) {
                        // A field whose value cannot be read or named is printed and skipped, so
                        // the remaining factories still register.
                        t.printStackTrace();
                    }
                }
            }
            
            if(Debugger.isDebugging()) {
                System.out.println("Brushes: " + (System.currentTimeMillis() - startTime));
            }
            
            DEFAULT_BRUSH = "a.00round3d.snippet";
        }
    }
    
    public static Hashtable<String,AbstractBrushFactory> getBrushes()
    {
    	initialize();
    	return hash;
    }
    
    /**
     * Builds a same-size image whose pixels are black with alpha equal to 255 minus the source
     * alpha, so a source alpha of 64 becomes 191. Both images must be backed by int arrays, and
     * the loop runs over the source's pixel count.
     */
    public static BufferedImage makeMask(BufferedImage b)
    {
        BufferedImage ret = ImageUtilities.checkoutImage(b.getWidth(),b.getHeight(),BufferedImage.TYPE_INT_ARGB);
        
        int[] bPixels = ((DataBufferInt)b.getRaster().getDataBuffer()).getData();
        int[] retPixels = ((DataBufferInt)ret.getRaster().getDataBuffer()).getData();
        for(int i = 0; i < bPixels.length; i++) {
            int alpha = (bPixels[i] >> 24) & 0xFF;
            retPixels[i] = ((255 - alpha) << 24) | (0) | (0) | (0);
        }             
        
        return ret;
    }
    
}
