/*
 * Holds the objects of one SWF movie by numeric id and turns Flash fill, line and color records
 * into Java2D paints, colors and transforms. Definitions are stored with put and fetched with get;
 * getPaint looks bitmap fills up in that same table, so an image must be put under its id before a
 * fill that names it is painted. Morph styles take a ratio from 0 (start) to 1 (end) and are
 * blended linearly, per color channel and per matrix entry. Translations cross between SWF twips
 * and Java2D units by a factor of 20 in the matrix conversions.
 */
package com.t4l.swf;

import com.flagstone.transform.FSBitmapFill;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSFillStyle;
import com.flagstone.transform.FSGradient;
import com.flagstone.transform.FSGradientFill;
import com.flagstone.transform.FSLineStyle;
import com.flagstone.transform.FSMorphBitmapFill;
import com.flagstone.transform.FSMorphGradientFill;
import com.flagstone.transform.FSMorphSolidFill;
import com.flagstone.transform.FSMorphSolidLine;
import com.flagstone.transform.FSSolidFill;
import com.flagstone.transform.FSSolidLine;
import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.AffineTransformUtils;

import java.awt.Color;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

public class SWFDocument {
    Color bkgnd;
    /**
     * Maps Integer ids to defined objects; a second put under the same id replaces the first.
     */
    private final Hashtable idMap = new Hashtable();
    /**
     * Id of the most recent Image given to put; stays -1 until one arrives.
     */
    int lastImageID = -1;
    GlobalJPEGEncodingTable jpgTable = null;

    public void put(int id, Object o){
        idMap.put(new Integer(id), o);
        if( o instanceof Image ){
            lastImageID = id;
        }
    }

    /**
     * Returns null for an id that was never put.
     */
    public Object get(int id){
        return idMap.get(new Integer(id));
    }

    /**
     * Tests the style's class in a fixed order and builds the matching paint; ratio is only read
     * by the morph branches. A null or unrecognized style prints a warning to standard error and
     * yields null, so callers must cope with a null paint.
     */
    protected Paint getPaint(FSFillStyle fs, float ratio){
        if(fs instanceof FSSolidFill){
            return convert(((FSSolidFill)fs).getColor());
        }

        if(fs instanceof FSGradientFill ){
            return convert((FSGradientFill)fs);
        }

        if(fs instanceof FSBitmapFill){
            FSBitmapFill bf = (FSBitmapFill)fs;
            int identifier = bf.getIdentifier();
            FSCoordTransform transform = bf.getTransform();
            // The stored object must be a BufferedImage; any other type fails this cast with
            // ClassCastException.
            BufferedImage img = (BufferedImage)this.get(identifier);
            if (img == null) {
                throw new NullPointerException("no image found for id "+identifier);
            }
            // The image's pixel size divided by 20, mapped through the fill's matrix, gives the
            // anchor rectangle that one copy of the texture fills; a 200 by 100 image starts as a
            // 10 by 5 rectangle before the matrix.
            Rectangle2D br = AffineTransformUtils.transform(convert(transform), new Rectangle2D.Float(0,0, img.getWidth()/20f, img.getHeight()/20f));
            TexturePaint tp = new TexturePaint(img, br);

            return tp;
        }

        if(fs instanceof FSMorphSolidFill){
            FSMorphSolidFill mf = (FSMorphSolidFill)fs;
            return convert(mf.getStartColor(), mf.getEndColor(), ratio);
        }

        if(fs instanceof FSMorphGradientFill ){
            FSMorphGradientFill mf = (FSMorphGradientFill)fs;
            AffineTransform from = convert(mf.getStartTransform());
            AffineTransform to = convert(mf.getEndTransform());
            // Only the matrix is blended between start and end; the stop list from getGradients is
            // passed to the gradient builder as it is.
            AffineTransform tween = tween(from,to,ratio);
            return convert(mf.getType(), mf.getGradients(), tween);
        }


        if(fs instanceof FSMorphBitmapFill){
            FSMorphBitmapFill bf = (FSMorphBitmapFill)fs;
            AffineTransform from = convert(bf.getStartTransform());
            AffineTransform to = convert(bf.getEndTransform());
            // The blended matrix takes the place of the fill's single matrix in the plain bitmap
            // case.
            AffineTransform tween = tween(from,to,ratio);

            int identifier = bf.getIdentifier();

            BufferedImage img = (BufferedImage)this.get(identifier);
            Rectangle2D br = AffineTransformUtils.transform(tween, new Rectangle2D.Float(0,0, img.getWidth()/20f, img.getHeight()/20f));
            TexturePaint tp = new TexturePaint(img, br);

            return tp;
        }


        if(fs == null){
            System.err.println("null fill");
        }else {
            System.err.println("Unrecognized fill: "+fs.getClass().getName());
        }

        return null;
    }

    /**
     * Null maps to null; the four channels copy straight across.
     */
    public static Color convert(FSColor c){
        if(c == null){
            return null;
        }else{
            return new Color(c.getRed(),c.getGreen(),c.getBlue(), c.getAlpha());
        }
    }

    /**
     * Blends each channel as a*(1-p)+b*p and truncates; red 100 to 200 at p=0.25 gives 125. p must
     * keep every channel within 0..255, or the Color constructor throws IllegalArgumentException.
     */
    public static Color convert(FSColor a, FSColor b, float proportion){
        return new Color((int)(a.getRed()*(1-proportion) + b.getRed()*proportion),
                         (int)(a.getGreen()*(1-proportion) + b.getGreen()*proportion),
                         (int)(a.getBlue()*(1-proportion) + b.getBlue()*proportion),
                         (int)(a.getAlpha()*(1-proportion) + b.getAlpha()*proportion));
    }

    /**
     * Applies the color transform to a line's color or its start and end colors while keeping its
     * widths; any other line type is returned unchanged after a warning.
     */
    private static FSLineStyle transform(FSColorTransform ct, FSLineStyle fs){
        if(fs instanceof FSSolidLine){
            FSSolidLine sf = (FSSolidLine)fs;
            return new FSSolidLine(sf.getWidth(), transform(ct, sf.getColor()));
        }else if(fs instanceof FSMorphSolidLine){
            FSMorphSolidLine sf = (FSMorphSolidLine)fs;
            FSColor c = transform(ct, sf.getStartColor());
            FSColor e = transform(ct, sf.getEndColor());
            return new FSMorphSolidLine(sf.getStartWidth(), sf.getEndWidth(), c,e);
        }else{
            System.err.println("warning: unrecognized linestyle: "+fs.getClass().getName());
            return fs;
        }
    }

    private static Color transform(FSColorTransform ct, Color input){
        int r = input.getRed();
        int g = input.getGreen();
        int b = input.getBlue();
        int a = input.getAlpha();

        // Each channel is scaled, then offset, then truncated toward zero; red 200 with multiplier
        // 1.5 and offset 0 becomes 300 and is clamped to 255 below.
        r = (int)(r * ct.getMultiplyRed() + ct.getAddRed());
        g = (int)(g * ct.getMultiplyGreen() + ct.getAddGreen());
        b = (int)(b * ct.getMultiplyBlue() + ct.getAddBlue());
        a = (int)(a * ct.getMultiplyAlpha() + ct.getAddAlpha());

        // Clamping keeps every channel in 0..255, the range the Color constructor accepts.
        if( r < 0 ){ r = 0; }
        if( r > 255 ){ r = 255; }
        if( g < 0 ){ g = 0; }
        if( g > 255 ){ g = 255; }
        if( b < 0 ){ b = 0; }
        if( b > 255 ){ b = 255; }
        if( a < 0 ){ a = 0; }
        if( a > 255 ){ a = 255; }


        return new Color(r,g,b,a);
    }

    private static FSColor transform(FSColorTransform ct, FSColor input){
        // A missing transform or color leaves the input as it is.
        if(ct == null || input == null ){
            return input;
        }

            int r = input.getRed();
            int g = input.getGreen();
            int b = input.getBlue();
            int a = input.getAlpha();

            r = (int)(r * ct.getMultiplyRed() + ct.getAddRed());
            g = (int)(g * ct.getMultiplyGreen() + ct.getAddGreen());
            b = (int)(b * ct.getMultiplyBlue() + ct.getAddBlue());
            a = (int)(a * ct.getMultiplyAlpha() + ct.getAddAlpha());

            if( r < 0 ){ r = 0; }
            if( r > 255 ){ r = 255; }
            if( g < 0 ){ g = 0; }
            if( g > 255 ){ g = 255; }
            if( b < 0 ){ b = 0; }
            if( b > 255 ){ b = 255; }
            if( a < 0 ){ a = 0; }
            if( a > 255 ){ a = 255; }

            return new FSColor(r,g,b,a);
    }

    /**
     * Only solid fills are recolored; gradient, bitmap and morph fills pass through as the same
     * object.
     */
    public static FSFillStyle transform(FSColorTransform ct, FSFillStyle input){
        if( input instanceof FSSolidFill){
            return new FSSolidFill(transform(ct, ((FSSolidFill)input).getColor()));
        }else{
            return input;
        }
    }

    /**
     * Folds an extra transform into a bitmap fill's matrix; a null or identity transform, and
     * every non-bitmap style, return the same object.
     */
    public static FSFillStyle transform(FSFillStyle fs, AffineTransform at){
        if(at == null || at.isIdentity()){
            return fs;
        }else if(fs instanceof FSBitmapFill){
            FSBitmapFill bf = (FSBitmapFill)fs;
            AffineTransform original = convert(bf.getTransform());
            // preConcatenate applies at after the fill's own matrix, so at acts on the coordinates
            // the fill's matrix produces.
            original.preConcatenate(at);
            return new FSBitmapFill(bf.getType(), bf.getIdentifier(), convert(original));
        }else{
            return fs;
        }
    }

    private static Paint convert(FSGradientFill f){
        return convert(f.getType(), f.getGradients(), convert(f.getTransform()));
    }

    private static Paint convert(int gradientType, ArrayList gradients, AffineTransform transform){
        // Integer division makes z 16384, so the gradient spans -16384 to 16384 on each axis
        // before transform places it.
        final float z = 32768/2;
        Color[] colors = new Color[gradients.size()];
        // One interval per gap between colors: the distance from the stop before, in ratio units
        // (0 to 255); an empty stop list makes this size negative and throws.
        float[] intervals = new float[gradients.size()-1];

        // Stop ratios 0, 128 and 255 give intervals 128 and 127.
        for(int index=0;index<gradients.size();index++){
            FSGradient g = (FSGradient)gradients.get(index);
            colors[index] = convert(g.getColor());
            if(index != 0){
                intervals[index-1] = g.getRatio() - ((FSGradient)gradients.get(index-1)).getRatio();
            }
        }

        // 16 = linear gradient, 18 = radial gradient
        if(gradientType == 16){
            return new GradientPaintExt(-z,0,z, 0, intervals, colors, transform);
        }else if(gradientType == 18){
            return new RadialGradientPaintExt(new Rectangle2D.Float(-z,-z,2*z,2*z), colors, intervals, transform);
        }else{
            throw new IllegalArgumentException("Unsupported fill type: "+gradientType);
        }
    }

    /**
     * Matrices are blended entry by entry rather than by separating rotation and scale; at ratio
     * 0.25 a scale of 1 moving to 5 gives 2.
     */
    private static AffineTransform tween(AffineTransform from, AffineTransform to, float ratio){
        double[] f = new double[6];
        double[] t = new double[6];
        from.getMatrix(f);
        to.getMatrix(t);
        double[] i = tween(f,t,ratio);
        return new AffineTransform(i);
    }

    private static double[] tween(double[] from, double[] to, float ratio){
        double[] i = new double[from.length];
        for(int index=0;index<i.length;index++){
            i[index] = (from[index]*(1-ratio) + to[index]*ratio);
        }
        return i;
    }

    /**
     * The SWF matrix is read as [row][column] with translation in the third column; translation is
     * divided by 20 while scale and shear pass through. Null maps to null.
     */
    public static AffineTransform convert(FSCoordTransform transform){
        if(transform == null){
            return null;
        }
        float [][] matrix = transform.getMatrix();
        return new AffineTransform(matrix[0][0], matrix[1][0], matrix[0][1], matrix[1][1], matrix[0][2]/20.0, matrix[1][2]/20.0);
    }

    /**
     * Reverses the conversion above: translation is multiplied back by 20 and the last row is
     * fixed at 0, 0, 1.
     */
    private static FSCoordTransform convert(AffineTransform t){
        if(t == null){
            return null;
        }
        float[][] matrix = new float[][]{
            {(float)t.getScaleX(), (float)t.getShearX(), (float)t.getTranslateX()*20},
            {(float)t.getShearY(), (float)t.getScaleY(), (float)t.getTranslateY()*20},
            {0, 0, 1},
        };
        return new FSCoordTransform(matrix);
    }

    /**
     * Morph lines blend start and end colors by ratio; an unknown line style prints a warning and
     * falls back to black.
     */
    protected static Color getColor(FSLineStyle line, float ratio) {
        if(line instanceof FSSolidLine){
            FSSolidLine sf = (FSSolidLine)line;
            return convert(sf.getColor());
        }else if(line instanceof FSMorphSolidLine){
            FSMorphSolidLine sf = (FSMorphSolidLine)line;
            return convert(sf.getStartColor(), sf.getEndColor(), ratio);
        }else{
            System.err.println("warning: unrecognized line style: "+line);
            return Color.black;
        }
    }
}
