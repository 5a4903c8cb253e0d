package com.t4l.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <p>
    BufferedImage objects cannot have their properties changed.  This class adds that functionality.
    </p><p>
    Simply create the MutableBufferedImage the same way you would createing a BufferedImage, and use getProperty() and setProperty() when and as you want; getPropertyNames() will return what was set.
    </p>
*/
public class MutableBufferedImage extends BufferedImage
{
    /**
     * Copies pixels into a new image of the same size and type; properties of the source are not
     * carried over.
     */
    public static MutableBufferedImage makeMutableBufferedImage(BufferedImage image)
    {
        ColorModel cm = image.getColorModel();
        MutableBufferedImage mbi = new MutableBufferedImage(cm, cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight()), image.isAlphaPremultiplied(), null);
        Graphics2D g2 = mbi.createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return mbi;
    }

	public MutableBufferedImage(int width, int height, int imageType)
	{
        super(width, height, imageType);
    }

	public MutableBufferedImage(int width, int height, int imageType, IndexColorModel cm)
	{
        super(width, height, imageType, cm);
    }

    public MutableBufferedImage(ColorModel colorModel, WritableRaster raster, boolean isRasterPremultiplied, Hashtable<String,Object> properties)
    {
        super(colorModel, raster, isRasterPremultiplied, properties);
    }

    /**
     * Created lazily on the first setProperty call; until then only the BufferedImage properties
     * are visible.
     */
    Hashtable<String, Object> innerProperties = null;

    @Override
    public Object getProperty(String name)
    {
        // Values set through setProperty take precedence over those given to the constructor.
        if (innerProperties != null)
        {
            Object v = innerProperties.get(name);
            if (v != null) return v;
        }

        Object superValue = super.getProperty(name);
        // BufferedImage returns a bare Object (Image.UndefinedProperty) for unknown names; it is
        // turned into null here so callers see one "absent" value.
        if (superValue != null && superValue.getClass() == Object.class) return null;
        else return superValue;
    }

    @Override
    public String[] getPropertyNames()
    {
        // Merges constructor properties and set ones, listing a name only once.
        String[] s = super.getPropertyNames();
        if (innerProperties == null) return s;
        else
        {
            Vector<String> v = new Vector<String>();
            if (s != null)
            {
                for (int i=0; i<s.length; i++) v.add(s[i]);
            }

            Enumeration<String> e = innerProperties.keys();
            while (e.hasMoreElements())
            {
                String s2 = e.nextElement();
                if (!v.contains(s2)) v.add(s2);
            }

            return v.toArray(new String[v.size()]);
        }
    }

    /** note this method is part of MutableBufferedImage, which is independent of BufferedImage; it doesn't actually change anything within the BufferedImage */
    public void setProperty(String name, Object property)
    {
        if (innerProperties == null) innerProperties = new Hashtable<String, Object>();
        // Passing null removes the name, since Hashtable cannot store null values.
        if (property == null) innerProperties.remove(name);
        else                  innerProperties.put(name, property);
    }
}
