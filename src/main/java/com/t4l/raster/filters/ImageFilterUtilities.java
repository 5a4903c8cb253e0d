/*
 * Creates image filters from their text keys and turns filters back into text. A key is first
 * converted if it is a web blender name, then matched to a class name, instantiated by reflection
 * and cached, so later requests for that key get the same instance. The three-argument
 * getImageFilter applies a settings string and, for MergeImage and MultiFilter, attaches an image
 * found by the settings' resource name. encodeImageFilter does the reverse: it stores those images
 * as PNG resources, writes their names into the settings text and optionally wraps the result in
 * filter tags.
 */
package com.t4l.raster.filters;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.reflect.Reflection;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public class ImageFilterUtilities
{
    /**
     * Filter keys, each with a value equal to its own name. For example, HSLAdjust.getName returns
     * fxHSL, and getClassName maps each key to a class.
     */
    public final static String fxColoredPencil = "fxColoredPencil";
    public final static String fxCrosshatch = "fxCrosshatch";
    public final static String fxGraphicPen = "fxGraphicPen";
    public final static String fxMosaic = "fxMosaic";
    public final static String fxOilPaint = "fxOilPaint";
    public final static String fxPastels = "fxPastels";
    public final static String fxScribble = "fxScribble";
    public final static String fxStainedGlass = "fxStainedGlass";
    public final static String fxStipple = "fxStipple";
    public final static String fxWaterColor = "fxWaterColor";

    public final static String fxBevel = "fxBevel";
    public final static String fxCool3D = "fxCool3D";
    public final static String fxCoolEdge = "fxCoolEdge";
    public final static String fxExplode = "fxExplode";
    public final static String fxJumble = "fxJumble";
    public final static String fxPageCurl = "fxPageCurl";
    public final static String fxPinch = "fxPinch";
    public final static String fxRipple = "fxRipple";
    public final static String fxScatter = "fxScatter";
    public final static String fxSwirl = "fxSwirl";

    public final static String fxAutoEnhance = "fxAutoEnhance";
    public final static String fxBrightness = "fxBrightness";
    public final static String fxHSL = "fxHSL";
    public final static String fxHSB = "fxHSB";
    public final static String fxLevels = "fxLevels";
    public final static String fxRemoveNoise = "fxRemoveNoise";
    public final static String fxSharpen = "fxSharpen";
    public final static String fxSoften = "fxSoften";
    
    public final static String fxBlur = "fxBlur";
    public final static String fxDuotone = "fxDuotone";
    public final static String fxGrayscale = "fxGrayscale";
    public final static String fxLensFlare = "fxLensFlare";
    public final static String fxMotionBlur = "fxMotionBlur";
    public final static String fxNegative = "fxNegative";
    public final static String fxRedEyeReduction = "fxRedEyeReduction";
    public final static String fxSepia = "fxSepia";
    public final static String fxSolarize = "fxSolarize";
    
    public final static String fxBlockPrint = "fxBlockPrint";
    public final static String fxEdge = "fxEdge";
    public final static String fxEmboss = "fxEmboss";
    public final static String fxNoise = "fxNoise";
    public final static String fxSeamless = "fxSeamless";
    public final static String fxTexture = "fxTexture";
    public final static String fxThreshold = "fxThreshold";
    
    public final static String fxMergeImage = "fxMergeImage";
    public final static String fxOpacity = "fxOpacity";
    public final static String fxPoster = "fxPoster";
    public final static String fxMulti = "fxMulti";
    
    public final static String fxChromakey="fxChromakey";

    /**
     * Cache of built filters, keyed by the key exactly as requested, before convert_webblender_key
     * runs, so "hsl" and "fxHSL" each get their own HSLAdjust. All callers asking for one key
     * share that instance, so settings applied through getImageFilter(name, settings, resources)
     * are seen by every holder.
     */
    static Hashtable filters = new Hashtable();
   
    public static ImageFilter getImageFilter(String key)
    {
        // A null key fails here, because Hashtable.get throws NullPointerException on null, before
        // buildFilter's own null check is reached.
        if (filters.get(key) != null)
            return (ImageFilter)filters.get(key);
        ImageFilter n = buildFilter(key);
        
        // buildFilter either returns a filter or throws, so no null value is ever stored.
        filters.put(key, n);
        
        return n;
    }
    
    // if the resources table is non-null, the image of a MergeImage
    // or MultiFilter is loaded from the entry named by the
    // settings' "resource" key
    public static ImageFilter getImageFilter(String name,String settings,Map resources)
    {
        ImageFilter f = getImageFilter(name);
        if(f==null)
        {
            throw new RuntimeException("Unable to create and image filter: " +
                                       name);
        }

        // A null settings string leaves the cached filter's current values as they are.
        if(settings!=null)
            f.fromString(settings);

        // For MergeImage, the resource entry may be a File or a URL, each decoded by
        // ImageUtilities. Anything else, including a missing entry, is only reported on standard
        // error, and the filter keeps the image it had.
        if((f instanceof MergeImage) && (resources!=null))
        {
            Hashtable hash = MiscIO.readTable(settings);
            String resourceName = (String)hash.get("resource");
            Object obj = resources.get(resourceName);
            if(obj instanceof File)
                ((MergeImage) f).setImage(ImageUtilities.createBufferedImage((File)obj));
            else if(obj instanceof URL)
                ((MergeImage) f).setImage(ImageUtilities.createBufferedImage((URL)obj));
            else
                System.err.println("Unable to load up the file for MergeImage filter " +
                                   "resourceName="+resourceName+
                                   " obj="+obj);
        }
        else if((f instanceof MultiFilter) && (resources!=null))
        {
            Hashtable hash = MiscIO.readTable(settings);
            String resourceName = (String)hash.get("resource");
            // Unlike MergeImage, a MultiFilter whose settings have no resource key gets its image
            // cleared. This matches encodeImageFilter, which leaves the key out when the filter
            // has no image.
            if(resourceName!=null)
            {
                Object obj = resources.get(resourceName);
                
                if(obj instanceof File)
                    ((MultiFilter) f).setImage(ImageUtilities.createBufferedImage((File)obj));
                else if(obj instanceof URL)
                    ((MultiFilter) f).setImage(ImageUtilities.createBufferedImage((URL)obj));
                else
                    System.err.println("Unable to load up the file for MultiFilter filter " +
                                       "resourceName="+resourceName+
                                       " obj="+obj);
            }
            else
                ((MultiFilter) f).setImage(null);
        }
        
        return f;
    }
    
    /**
     * Example: wrap("fxHSL hue=0.0", "filter") gives "<filter>fxHSL hue=0.0</filter>", and the
     * error paths use the type "null" to give "<null></null>".
     */
    private static String wrap(String text,String type)
    {
        return "<"+type+">"+text+"</"+type+">";
    }

    /**
     * Returns settings text that getImageFilter can read back, enclosed in filter tags when wrap
     * is set. Only MergeImage, and MultiFilter with an image, use rm, so other filters may pass
     * null. For those two cases a null rm throws inside the try, and the catch turns that into the
     * error result.
     */
    public static String encodeImageFilter(ImageFilter filter,ResourceManager rm, boolean wrap)
    {
        if(filter instanceof MergeImage)
        {
            // fxMergeImage resource=<resource name> opacity=<alpha>
            
            try
            {
                final MergeImage p = (MergeImage)filter;
                final BufferedImage bi = p.getImage();
                
                // The image is added as a resource requested under "pattern.png", and the name the
                // manager returns is what gets written. The writer captures the final bi and
                // produces the PNG bytes whenever encodeResource is called.
                String resourceName = rm.addUniqueResource("pattern.png",
                                                           new EncodedResourceWriter()
                {
                    public void encodeResource(OutputStream out)
                    throws IOException
                    {
                        ImageUtilities.writePNG(bi, out);
                    }

                    public boolean isComparable()
                    { return true; }
                }
                );

                // Only the resource name and the alpha are written, e.g. "fxMergeImage
                // resource=<returned name> opacity=0.5". getImageFilter later uses the resource
                // key to reload the image.
                String s = fxMergeImage + " resource="+resourceName+" opacity="+p.getAlpha();
                if(!wrap)
                    return s;
                return wrap(s,"filter");
            }
            catch(Exception e)
            {
                // Any exception in this branch is logged and yields "<null></null>" when wrapping,
                // otherwise an empty string.
                ErrorManager.println(e);
                if(wrap)
                    return wrap("","null");
                else
                    return "";
            }
        }
        else if(filter instanceof MultiFilter)
        {
            try
            {
                final MultiFilter p = (MultiFilter)filter;
                final BufferedImage bi = p.getImage();

                // With no image, no resource is added and the plain toString text is returned.
                if(bi!=null)
                {
                    String resourceName = rm.addUniqueResource("pattern.png",
                                                               new EncodedResourceWriter()
                    {
                        public void encodeResource(OutputStream out)
                        throws IOException
                        {
                            ImageUtilities.writePNG(bi, out);
                        }

                        public boolean isComparable()
                        { return true; }
                    }
                    );
                    // Here the resource key is appended after the filter's own toString text,
                    // instead of being built by hand as for MergeImage.
                    String s = p.toString() + " resource="+resourceName;
                    if(wrap)
                        return wrap(s,"filter");
                    return s;
                }
                else
                {
                    String s = p.toString();
                    if(!wrap)
                        return s;
                    return wrap(s,"filter");
                }
            }
            catch(Exception e)
            {
                ErrorManager.println(e);
                if(wrap)
                    return wrap("","null");
                else
                    return "";
            }
        }
        else
        {
            // All other filters are encoded by their toString text alone. For example, a default
            // HSLAdjust gives "name=fxHSL hue=0.0 saturation=0.0 lightness=0.0".
            String s = filter.toString();
            if(wrap)
                return wrap(s,"filter");
            return s;
        }
    }

    /** Note: web image blender keys are converted to filter keys here
     */
    public static ImageFilter buildFilter(String key)
    {
        // Conversion runs first and returns null only for a null key, so the check below still
        // catches null. For example, "opacity" becomes fxOpacity before the class lookup.
        key = convert_webblender_key(key);
        
        if(key==null)
            throw new IllegalArgumentException("Asked to create null filter key.");
        
        // getClassName throws IllegalArgumentException for a key it does not know, so unknown
        // names fail here instead of producing null.
        String className = getClassName(key);
        Object[] args = getArguments(key);

        // Reflection.create receives the class name and the arguments from getArguments. A null
        // result is turned into a NullPointerException that names the class.
        ImageFilter filter = (ImageFilter) Reflection.create(className, args, true);

        if(filter==null)
            throw new NullPointerException("could not instantiate \""+className+"\"");

        
        return filter;
    }
    

    /**
     * fxExplode and fxPinch map to the same FishEye class and differ only in this single argument,
     * which is their own key. Every other key gets an empty argument list.
     */
    private static Object[] getArguments(String key)
    {
            if(key.equals(fxExplode))
            {
                return new Object[]{"fxExplode"};
            }
            else if(key.equals(fxPinch))
            {
                return new Object[]{"fxPinch"};
            }

        return new Object[0];
    }


    private static String getClassName(String key)
    {
        // Keys must already be converted. The comparison is exact and case-sensitive, so "fxhsl"
        // counts as unknown and throws.
        if(key.equals(fxAutoEnhance))
            return "com.t4l.raster.filters.AutoEnhance";
        else if(key.equals(fxBevel))
            return "com.t4l.raster.filters.Bevel";
        else if(key.equals(fxBlockPrint))
            return "com.t4l.raster.filters.BlockPrint";
        else if(key.equals(fxBlur))
            return "com.t4l.raster.filters.Blur";
        else if(key.equals(fxBrightness))
            return "com.t4l.raster.filters.BrightnessContrast";
        else if(key.equals(fxChromakey))
            return "com.t4l.raster.filters.Chromakey";
        else if(key.equals(fxColoredPencil))
            return "com.t4l.raster.filters.ColoredPencil";
        else if(key.equals(fxCool3D))
            return "com.t4l.raster.filters.Cool3D";
        else if(key.equals(fxCoolEdge))
            return "com.t4l.raster.filters.CoolEdge";
            else if(key.equals(fxCrosshatch))
                return "com.t4l.raster.filters.Crosshatch";
            else if(key.equals(fxDuotone))
                return "com.t4l.raster.filters.DuoTone";
            else if(key.equals(fxEmboss))
                return "com.t4l.raster.filters.Emboss";
            else if(key.equals(fxEdge))
                return "com.t4l.raster.filters.Edge";
            else if(key.equals(fxExplode))
                return "com.t4l.raster.filters.FishEye";
            else if(key.equals(fxGraphicPen))
                return "com.t4l.raster.filters.GraphicPen";
            else if(key.equals(fxGrayscale))
                return "com.t4l.raster.filters.GrayScale";
            else if(key.equals(fxHSB))
                return "com.t4l.raster.filters.HSBAdjust";
            else if(key.equals(fxHSL))
                return "com.t4l.raster.filters.HSLAdjust";
            else if(key.equals(fxLensFlare))
                return "com.t4l.raster.filters.LensFlare";
            else if(key.equals(fxLevels))
                return "com.t4l.raster.filters.Levels";
            else if(key.equals(fxJumble))
                return "com.t4l.raster.filters.Jumble";
            else if(key.equals(fxOpacity))
                return "com.t4l.raster.filters.Opacity";
            else if(key.equals(fxNegative))
                return "com.t4l.raster.filters.Negative";
            else if(key.equals(fxMergeImage))
                return "com.t4l.raster.filters.MergeImage";
            else if(key.equals(fxMosaic))
                return "com.t4l.raster.filters.Mosaic";
            else if(key.equals(fxMotionBlur))
                return "com.t4l.raster.filters.MotionBlur";
            else if(key.equals(fxMulti))
                return "com.t4l.raster.filters.MultiFilter";
            else if(key.equals(fxNoise))
                return "com.t4l.raster.filters.Noise";
            else if(key.equals(fxOilPaint))
                return "com.t4l.raster.filters.OilPaint";
            else if(key.equals(fxPageCurl))
                return "com.t4l.raster.filters.PageCurl";
            else if(key.equals(fxPastels))
                return "com.t4l.raster.filters.Pastel";
            else if(key.equals(fxPinch))
                return "com.t4l.raster.filters.FishEye";
            else if(key.equals(fxRedEyeReduction))
                return "com.t4l.raster.filters.RedEyeReduction";
            else if(key.equals(fxRemoveNoise))
                return "com.t4l.raster.filters.RemoveNoise";
            else if(key.equals(fxRipple))
                return "com.t4l.raster.filters.Ripple";
            else if(key.equals(fxScatter))
                return "com.t4l.raster.filters.Scatter";
            else if(key.equals(fxScribble))
                return "com.t4l.raster.filters.Scribble";
            else if(key.equals(fxSeamless))
                return "com.t4l.raster.filters.Seamless";
            else if(key.equals(fxSepia))
                return "com.t4l.raster.filters.Sepia";
            else if(key.equals(fxSharpen))
                return "com.t4l.raster.filters.Sharpen";
            else if(key.equals(fxSoften))
                return "com.t4l.raster.filters.Soften";
            else if(key.equals(fxSolarize))
                return "com.t4l.raster.filters.Solarize";
            else if(key.equals(fxStainedGlass))
                return "com.t4l.raster.filters.StainedGlass";
            else if(key.equals(fxStipple))
                return "com.t4l.raster.filters.Stipple";
            else if(key.equals(fxSwirl))
                return "com.t4l.raster.filters.Swirl";
            else if(key.equals(fxTexture))
                return "com.t4l.raster.filters.Texture";
            else if(key.equals(fxThreshold))
                return "com.t4l.raster.filters.Threshold";
            else if(key.equals(fxWaterColor))
                return "com.t4l.raster.filters.WaterColor";

            else
                throw new IllegalArgumentException("Asked to create unknown filter: " + key);
    }

    /**
     * Falls back to the key plus an asterisk when Strings.Get returns null; for example, "fxHSL"
     * becomes "fxHSL*".
     */
    public static String getLocalizedName(String name)
    {
        String ret = Strings.Get(name);
        if (ret == null)
            ret = (name +"*");
        
        return ret;
    }
    
    /**
     * Maps names used by the web image blender to filter keys. Any other name, including a key
     * that is already converted, comes back unchanged, so calling this twice does no harm.
     */
    static String convert_webblender_key(String name)
    {
        // Null is returned as null so that buildFilter can reject it with its own message.
        if(name==null)
            return null;
        
        // Example: "brightness_contrast" becomes fxBrightness, which getClassName maps to
        // BrightnessContrast.
        if(name.equals("brightness_contrast"))
        {
            return fxBrightness;
        }
        else if(name.equals("opacity"))
        {
            return fxOpacity;
        }
        else if(name.equals("merge_image"))
        {
            return fxMergeImage;
        }
        else if(name.equals("negative"))
        {
            return fxNegative;
        }
        else if(name.equals("hsl"))
        {
            return fxHSL;
        }
        else if(name.equals("hsb"))
        {
            return fxHSL;
        }
        else
            return name;
    }
    
    
}
