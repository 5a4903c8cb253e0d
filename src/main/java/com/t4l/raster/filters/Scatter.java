/*
 * Scatters an image by replacing each pixel with a randomly chosen neighbour taken from an
 * unmodified copy, and the reach grows with amount. The single parameter is written out by
 * toString and restored by fromString. Preview rendering runs the full filter on the source image
 * while holding the shared lock. The editor is built lazily and is excluded from serialization.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.ScatterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class Scatter extends SourceFilter {
    @Override
    public String getName() { return "fxScatter"; }

    
    public static float DEFAULT_AMOUNT  = 0.5f;

    float amount;

    transient ScatterEditor editor;

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) editor = new ScatterEditor(this);
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor e) {
        if (e instanceof ScatterEditor) {
            editor = (ScatterEditor)e;
            e.setImageFilter(this);
        } else
            editor  = new ScatterEditor(this);
    }
    public Scatter() {
        this(DEFAULT_AMOUNT);
    }
    
    public Scatter(float _amount) {
        amount = _amount;
    }

    public float getAmount() { return amount; }
    public void setAmount(float d) { amount = d; }

    @Override
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        synchronized (syncLock) {
            filter(bi);
        }
        return false;
    }

    @Override
    public void filterSource(BufferedImage bi) {

        // Maximum jitter width in pixels: amount 0 gives 2, the default 0.5 gives (int)9 + 2 = 11,
        // and 1 gives 20.
        int off = (int) (amount * 18) + 2;
        int width = bi.getWidth();
        int height = bi.getHeight();

        WritableRaster raster = bi.getRaster();
        final int arraySize = width * height;        
        int[] savePixels = Closet.getIntArray(arraySize);
        raster.getDataElements( 0, 0, width, height, savePixels );                                
        int [] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);


        for(int y=0;y<height;y++) {
            for(int x=0;x<width;x++) {
                // The offset spans about -off/2 to +off/2. With off 11 at x 40, rx falls between
                // 34 and 45 after truncation.
                int rx = (int)(x + off*Math.random() - off/2.0f);
                int ry = (int)(y  + off*Math.random() - off/2.0f);
                // Each axis falls back to the pixel's own coordinate separately when its sample
                // lands outside the image. A pixel near an edge can therefore keep its own row or
                // column while still moving along the other axis.
                if (rx < 0) rx = x;
                if (ry < 0) ry = y;
                if (rx >= width) rx = x;
                if (ry >= height) ry = y;
                savePixels[(y * width + x)] = pixels[(ry  * width + rx)];
            }
        }                            
        raster.setDataElements( 0, 0,  bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);



    }

    @Override
    public Object clone() {
        return new Scatter(amount);
    }

    @Override
    public String toString() {
        return "name=" + getName() + " amount=" +  amount;
    }

    /**
     * Reads the amount key from the parsed table. A missing key or an unparsable number is
     * swallowed, and amount keeps its previous value.
     */
    @Override
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            amount = Float.parseFloat((String)hash.get("amount"));
        } catch(NumberFormatException | NullPointerException nfe) {

        }
    }

}
