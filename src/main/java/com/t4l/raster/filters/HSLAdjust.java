/*
 * Adjusts the hue, saturation and lightness of every pixel of an image in place. Each pixel goes
 * through PixelUtils.RGBtoHSB, its hue and saturation are shifted, it is converted back, and then
 * a lightness offset is added to the RGB channels. filterSource reads the three amounts from plain
 * fields, which are set through the constructors or setters. toString writes the amounts as
 * key=value text and fromString reads the same keys back. The editor is built only when first
 * asked for and is not serialized.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.HSLAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class HSLAdjust extends SourceFilter
{           
    /**
     * Offsets of zero for all three amounts, used by the no-argument constructor.
     */
    public static float DEFAULT_HUE = 0f;
    public static float DEFAULT_SAT = .0f;
    public static float DEFAULT_LIG  = .0f;
        
    float hue;
    float sat;
    float lig;

    public String getName()
    {
        return ImageFilterUtilities.fxHSL;
    }  
    
    /**
     * Transient, so a deserialized filter starts with no editor and getEditor builds a new one
     * when asked.
     */
    transient HSLAdjustEditor editor;
    
    public ImageFilterEditor getEditor() 
    { 
        if(editor==null)
            editor = new HSLAdjustEditor(this);
        
        return editor;
    }
    
    public void setEditor(ImageFilterEditor editor)
    {
        // A null or foreign editor fails this test and is replaced by a fresh HSLAdjustEditor, so
        // after this call the field always holds an HSLAdjustEditor.
        if(editor instanceof HSLAdjustEditor)
        {
            this.editor = (HSLAdjustEditor)editor;
            // Passes this filter to the supplied editor so that both sides refer to each other.
            editor.setImageFilter(this);
        }
        else
            this.editor = new HSLAdjustEditor(this);
    }
    
    /** Creates a new HSLAdjust with the default values */
    public HSLAdjust()
    {
        this(DEFAULT_HUE,DEFAULT_SAT,DEFAULT_LIG);
    }
    
    public HSLAdjust(float hue, float sat, float lig)
    {
        this.hue = hue;
        this.sat = sat;
        this.lig  = lig;
    }
    
    public float getLig()
    {
        return lig;
    }

    public void setLig(float lig)
    {
        this.lig  = lig;
    }
    
    public float getHue()
    {
        return hue;
    }

    public void setHue(float hue)
    {
        this.hue=hue;
    }
    
    public float getSat()
    {
        return sat;
    }

    public void setSat(float sat)
    {
        this.sat = sat;
    }

    public boolean previewFilter(BufferedImage bi,
                                 BufferedImage preview,
                                 java.awt.geom.Rectangle2D rect,
                                 double maginification)
    {
        synchronized(syncLock)
        {
            // Adjusts the preview image itself; the source, area and magnification arguments are
            // not used.
            filter(preview);
        }

        return true;
    }

    public void filterSource(BufferedImage bi)
    {
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        
        // assumes an int-packed ARGB raster
        int arraySize = width*height;
        // The buffer is borrowed from Closet and handed back once the raster has been written, so
        // it must not be kept or touched after putIntArray.
        int pixels[] = Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, pixels);
        int alpha,r,g,b,nr,ng,nb;
        float[] hsl=new float[3];
        int[] newColor=new int[3];
        float nhue,nsat;
        
        for (int i=0; i<pixels.length; i++)
        {
            int pixel=pixels[i];
            // The alpha byte is carried unchanged into the repacked pixel at the end of the loop.
            alpha=(pixel>>24)&0xff;
            r=(pixel>>16)&0xff;
            g=(pixel>>8)&0xff;
            b=(pixel>>0)&0xff;
            
            PixelUtils.RGBtoHSB(r,g,b,hsl);
            
            //Change hue & saturation.
            nhue=hsl[0]+127.5f*hue;
            nsat=hsl[1]+255f*sat;
            // Hue wraps around once at 255. With hsl[0]=200 and hue=1 the shift of 127.5 gives
            // 327.5, which becomes 72.5. With hsl[0]=50 and hue=-1 it gives -77.5, which becomes
            // 177.5. The clamp then bounds anything a single wrap cannot bring back.
            if (nhue>255) nhue=nhue-255;
            if (nhue<0) nhue=255+nhue;
            nhue=PixelUtils.clamp(nhue,0,255);
            // Saturation only clamps and does not wrap. With sat=0.5, 127.5 is added, so 200
            // becomes 327.5 and is held at 255.
            nsat=PixelUtils.clamp(nsat,0,255);
            
            //Change lightness.   
            PixelUtils.HSBtoRGB(nhue,nsat,hsl[2],newColor);
            // Lightness is added equally to each RGB channel after the conversion back, as 255
            // times lig, and the int cast truncates. For example, lig=0.2 adds 51, taking 220 to
            // 271 before the clamp below holds it at 255.
            nr=(int)(newColor[0]+255f*lig);
            ng=(int)(newColor[1]+255f*lig);
            nb=(int)(newColor[2]+255f*lig);
            
            nr=PixelUtils.clamp(nr,0,255);
            ng=PixelUtils.clamp(ng,0,255);
            nb=PixelUtils.clamp(nb,0,255);
            
            pixels[i]=(alpha<<24)|(nr<<16)|(ng<<8)|(nb<<0);
        }
                
        // Writes the adjusted buffer back into the image's own raster, so the input image is
        // changed in place.
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
        Closet.putIntArray(pixels);
     
    }

    public Object clone()
    {
        // Copies only the three amounts; the editor is not carried over.
        return new HSLAdjust(hue,sat,lig);
    }

    public String toString()
    {
        // The keys hue, saturation and lightness written here are the ones fromString reads back.
        return "name="+getName()+
        " hue="+hue+
        " saturation="+sat+
        " lightness="+lig;
    }

    /**
     * "brightness" is read when "lightness" is missing. A bad number or a missing key leaves later
     * fields unchanged.
     */
    public void fromString(String string)
    {
        try
        {    
            Hashtable hash = MiscIO.readTable(string);
            hue = Float.parseFloat((String)hash.get("hue"));
            sat = Float.parseFloat((String)hash.get("saturation"));
            String s;
            s = (String)hash.get("lightness");
            if(s==null)
                s = (String)hash.get("brightness");
            lig = Float.parseFloat(s);
        }
        catch(NumberFormatException | NullPointerException e)
        {}
    }
}
