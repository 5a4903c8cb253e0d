/*
 * Builds raster brush images and outline shapes for numbered brush types, along with their display
 * names, cursors and spacing values. getShape is the one switch that turns a type and size into
 * one or more Shapes. getBrushMask draws those shapes as inverted alpha masks, optionally
 * supersampled, and getBrush cuts a solid color through each mask. getBrush keeps the last type,
 * size, color, masks and result in static fields and rebuilds only what its arguments invalidate,
 * so every caller shares one cache. getAllTypes and getAllShapes list the same 19 types in the
 * same order, so their indexes line up.
 */
package com.t4l.raster.paint;

import com.sun.glf.goodies.RadialGradientPaint;
import com.t4l.raster.filters.Bevel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * This class creates brushes in any shape, scale, or color for use
 * in drawing applications.
 *
 */
public class BrushMaker
{
    /**
     * TYPE_BASIC has no case in getShape, so it is drawn as the default square, and getAllTypes
     * leaves it out.
     */
    static final int TYPE_BASIC = 0;
    static final int TYPE_CIRCLE = 1;
    public static final int TYPE_TRIANGLE = 2;
    public static final int TYPE_SLANT1 = 3;
    public static final int TYPE_SLANT2 = 4;
    public static final int TYPE_HORIZONTAL = 5;
    public static final int TYPE_VERTICAL = 6;
    public static final int TYPE_STAR = 7;
    public static final int TYPE_STAR10 = 8;
    public static final int TYPE_BAT = 9;
    public static final int TYPE_ANT = 10;
    public static final int TYPE_HAND = 11;
    public static final int TYPE_SPIDER = 12;
    public static final int TYPE_SCOTTY = 13;
    public static final int TYPE_SQUARE = 14;
    public static final int TYPE_SPLATTER = 15;
    public static final int TYPE_SOFTROUND = 16;
    public static final int TYPE_HOLLOWCIRCLE = 17;
    public static final int TYPE_HASHES = 18;
    public static final int TYPE_TEXT = 19;

    /**
     * Cache key and results for getBrush. The mask array depends only on type and size, while the
     * brush array also depends on color, so a color change rebuilds the brushes without redrawing
     * the masks.
     */
    private static int CURRENT_TYPE;
    private static float CURRENT_SIZE;
    private static BufferedImage[] CURRENT_BRUSH;
    private static BufferedImage[] CURRENT_BRUSHMASK;

    private static Color CURRENT_COLOR;
    /**
     * When true, masks for sizes above 10 are drawn at four times the size and then scaled down;
     * nothing in this class assigns it.
     */
    private static boolean ANTIALIAS = true;
    /**
     * Hashes and text have no name constant here, so getName reports them with this string.
     */
    private static final String UNKNOWN = "Unknown Brush Type";
    private static final String CIRCLE = "Circle";
    private static final String TRIANGLE = "Triangle";
    private static final String SLANT1 = "Slanted Up Line";
    private static final String SLANT2 = "Slanted Down Line";
    private static final String HORIZONTAL = "Horizontal Line";
    private static final String VERTICAL = "Vertical Line";
    private static final String STAR = "Star";
    private static final String STAR10 = "10 Pointed Star";
    private static final String BAT = "Bat";
    private static final String ANT = "Ant";
    private static final String HAND = "Hand";
    private static final String SPIDER = "Spider";
    private static final String SCOTTY = "Scotty Dog";
    private static final String SQUARE = "Square";
    private static final String SPLATTER = "Splatter";
    private static final String SOFTROUND = "Soft Rounded Circle";
    private static final String HOLLOWCIRCLE = "Hollow Circle";

    /**
     * Creates and returns a brush shape of the given color, type and size.
     * The result is cached and reused while the arguments stay the same.
     *
     * @param c The brush color.
     * @param type One of the TYPE_ constants.
     * @param s The scale of the brush.
     * @return The images containing the desired brush.
     */
    public static BufferedImage[] getBrush(Color c,int type,float s)
    {
        // Images are one pixel smaller than the requested size and never below 1x1; for s = 0.5
        // both width and height clamp to 1.
        int width = (int)s -1 ;
        int height = (int)s-1;

	if(width <= 0) width = 1;
	if(height <= 0) height = 1;
        // The first call always lands here because CURRENT_BRUSHMASK starts null. Clearing
        // CURRENT_BRUSH forces the color step below to rebuild against the new masks.
        if(CURRENT_SIZE != s || CURRENT_TYPE != type || CURRENT_BRUSHMASK == null) {
            CURRENT_BRUSH = null;
            CURRENT_SIZE = s;
            CURRENT_TYPE = type;
            CURRENT_BRUSHMASK = getBrushMask(type,s);
        }
        // Colors are compared by reference, so an equal but distinct Color object still rebuilds
        // the brush images. A fresh array is created each time, so arrays returned earlier are
        // left as they were.
        if(CURRENT_COLOR != c || CURRENT_BRUSH == null) {
            CURRENT_COLOR = c;
            CURRENT_BRUSH = new BufferedImage[CURRENT_BRUSHMASK.length];
            for(int i = 0; i < CURRENT_BRUSH.length; i++) {
                CURRENT_BRUSH[i] = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = CURRENT_BRUSH[i].createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
                g2.setColor(CURRENT_COLOR);
                // The whole image is filled with the color, and then the mask is drawn with
                // DST_OUT. The color survives only where the mask is transparent, which is inside
                // the shape, and is removed where the mask is opaque.
                g2.fillRect(0,0,width,height);
                AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.DST_OUT,1.0f);
                g2.setComposite(alpha);
                g2.drawImage(CURRENT_BRUSHMASK[i],CURRENT_BRUSH[i].getWidth() /2 - CURRENT_BRUSHMASK[i].getWidth() /2,
                             CURRENT_BRUSH[i].getHeight() /2 - CURRENT_BRUSHMASK[i].getWidth() /2,null);
                g2.dispose();
            }
        }

        return CURRENT_BRUSH;
    }
    /**
     * Returns one mask per shape from getShape, each width x height, with the shape transparent
     * and everything around it opaque black. TYPE_HASHES yields four masks and TYPE_TEXT as many
     * as textShape2 returns.
     */
    public static BufferedImage[] getBrushMask(int type, float s) {
        int width = (int)s - 1;
        int height = (int)s- 1;

	if(width <= 0) width = 1;
	if(height <= 0) height = 1;

        int aa = 1;
        // This is the supersampling factor. With s = 20 the width is 19, so shapes are built at
        // size 76, drawn into a 76x76 image and later scaled to 19x19. With s of 10 or less, aa
        // stays 1 and no scaling happens.
        if(ANTIALIAS && s > 10) aa = 4;

        float size = s-1;
        
        Shape clip[] = getShape(type,size*aa);

        BufferedImage BRUSHMASK[] = new BufferedImage[clip.length];
        for(int i = 0; i < BRUSHMASK.length; i++) {
            BufferedImage TEMP_CURRENT_BRUSHMASK = new BufferedImage(width*aa,height*aa,BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = TEMP_CURRENT_BRUSHMASK.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                               RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

            g.setColor(Color.black);
            g.fillRect(0,0,width*aa,height*aa);
            // After the opaque black fill, SRC_OUT keeps source pixels only where the destination
            // is empty. Filling inside the clip therefore leaves the shape's pixels fully
            // transparent, which inverts the mask.
            AlphaComposite myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OUT,1.0f);
            g.setComposite(myAlpha);
            // Centers the shape's bounds in the temporary image; the clip and both later fills use
            // these translated coordinates.
            g.translate((TEMP_CURRENT_BRUSHMASK.getWidth() /2 - clip[i].getBounds().width/2),(TEMP_CURRENT_BRUSHMASK.getHeight()/2 - clip[i].getBounds().height/2));
            g.setClip(clip[i]);
            g.fillRect(0,0,width*aa,height*aa);

            // For the soft round type, a gradient between a fully transparent color and black is
            // painted with the same clip and SRC_OUT composite. The circle's interior is empty at
            // this point, so the gradient's alpha lands there unchanged and gives the mask partial
            // alpha, which getBrush turns into partially transparent color.
            if(type == TYPE_SOFTROUND) {
                int bw = width*aa;
                int bh = height*aa;
                Rectangle bounds = new Rectangle(0,0,bw,bh);
                Color cc =  new Color(0,0,0,0);
                Color bc =  Color.black;
                RadialGradientPaint paint = new RadialGradientPaint(bounds,cc,bc);
                g.setPaint(paint);
                g.fillRect(0,0,bw,bh);
            }
            g.dispose();

            // downsize

            BRUSHMASK[i] = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
            Graphics2D mg = BRUSHMASK[i].createGraphics();
            mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            mg.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            mg.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

            // Scales the whole supersampled image down to the final size; with aa = 1 this is a
            // same-size copy.
            mg.drawImage(TEMP_CURRENT_BRUSHMASK,
                         0,0,width,height,
                         0,0,width*aa,height*aa,
                         null);
            mg.dispose();

	    // Releases resources held for the temporary image, which is not used after the copy.
	    TEMP_CURRENT_BRUSHMASK.flush();
        }

        return BRUSHMASK;
    }
    /**
     * Renders a shaded single-shape brush of s x s. The first shape is filled at twice the size,
     * passed through a Bevel filter, and then scaled down into a clip built from a shape two units
     * smaller. For s = 10 the work image is 20x20 and the clip comes from size 8. Only clip[0] is
     * used, so hashes and text contribute just their first shape.
     */
    public static BufferedImage get3DBrush(Color c, int type, float s) {
        int width = (int)s *2;
        int height = (int)s * 2;

        BufferedImage ret = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        float size = s*2;
        Shape clip[] = getShape(type,size);

        /// draw
        Graphics2D g = ret.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.setClip(clip[0]);
        g.fillRect(0,0,width,height);
        g.dispose();

        /// bevel

        Bevel bevel = new Bevel(s,50,2.14f,0.5f);
        bevel.filter(ret);

        size = s-2;
        clip = getShape(type,size);

        // The result is s x s, unlike getBrush, whose images are one pixel smaller.
        BufferedImage sized = new BufferedImage((int)s,(int)s,BufferedImage.TYPE_INT_ARGB);
        g = sized.createGraphics();
        g.setClip(clip[0]);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(ret,0,0,(int)s,(int)s,0,0,width,height,null);
        g.dispose();

        return sized;
    }
    /**
     * Returns an s x s image holding only a one-pixel black outline of the brush's first shape,
     * built at s - 1 so the outline fits. Hashes and text get a square outline in place of their
     * own shapes.
     */
    public static Image getCursor(int type,float s) {
        float size = s-1;
        Shape clip[] = null;

        switch(type) {
        case TYPE_HASHES:
            clip = getShape(TYPE_SQUARE,size);
            break;
        case TYPE_TEXT:
            clip = getShape(TYPE_SQUARE,size);
            break;
        default:
            clip = getShape(type,size);
            break;
        }
        BufferedImage c = new BufferedImage((int)s,(int)s,BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = c.createGraphics();
        g.setColor(Color.black);
        g.setStroke(new BasicStroke(1f));
        g.draw(clip[0]);
        g.dispose();

        return c;
    }
    /**
     * Always returns a non-null array: one shape for most types, four for TYPE_HASHES, and
     * whatever textShape2 returns for TYPE_TEXT. Any type without a case, including TYPE_BASIC and
     * out-of-range values, gets a square.
     */
    public static Shape[] getShape(int type, float s) {
        float size = s;

        Shape clip[] = new Shape[1];
        switch(type) {
        case TYPE_CIRCLE:
            clip[0] = ShapeMaker.circleShape(size);
            break;
        case TYPE_TRIANGLE:
            clip[0] = ShapeMaker.triangleShape(size);
            break;
        case TYPE_SLANT1:
            clip[0] = ShapeMaker.slant1LineShape(size);
            break;
        case TYPE_SLANT2:
            clip[0] = ShapeMaker.slant2LineShape(size);
            break;
        case TYPE_HORIZONTAL:
            clip[0] = ShapeMaker.horizontalLineShape(size);
            break;
        case TYPE_VERTICAL:
            clip[0] = ShapeMaker.verticalLineShape(size);
            break;
        case TYPE_STAR:
            clip[0] = ShapeMaker.starShape(size);
            break;
        case TYPE_STAR10:
            clip[0] = ShapeMaker.star10Shape(size);
            break;
        case TYPE_BAT:
            clip[0] = ShapeMaker.batShape(size);
            break;
        case TYPE_ANT:
            clip[0] = ShapeMaker.antShape(size);
            break;
        case TYPE_HAND:
            clip[0] = ShapeMaker.handShape(size);
            break;
        case TYPE_SPIDER:
            clip[0] = ShapeMaker.spiderShape(size);
            break;
        case TYPE_SCOTTY:
            clip[0] = ShapeMaker.scottyShape(size);
            break;
        case TYPE_SQUARE:
            clip[0] = ShapeMaker.squareShape(size);
            break;
        case TYPE_SPLATTER:
            clip[0] = ShapeMaker.splatterShape(size,5f);
            break;
        case TYPE_SOFTROUND:
            clip[0] = ShapeMaker.circleShape(size);
            break;
        case TYPE_HOLLOWCIRCLE:
            clip[0] = ShapeMaker.hollowCircleShape(size);
            break;
        case TYPE_HASHES:
	    {
		int MAX_HASH_SHAPES = 4;
		clip = new Shape[MAX_HASH_SHAPES];
		// The first hash is unrotated and the other three get random angles from 0 up to pi, so
		// each call gives different shapes. getBrush keeps the first result until the type or size
		// changes.
		clip[0] = ShapeMaker.hashShape(size,0f);
		clip[1] = ShapeMaker.hashShape(size,(float)(Math.random() * Math.PI));
		clip[2] = ShapeMaker.hashShape(size,(float)(Math.random() * Math.PI));
		clip[3] = ShapeMaker.hashShape(size,(float)(Math.random() * Math.PI));
	    }
            break;
        case TYPE_TEXT:
	    {
		// The font's point size is the size truncated to an int, so a size of 12.7 gives a
		// 12-point font.
		Font font = new Font("SansSerif",Font.PLAIN,(int)size);
		String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		clip = ShapeMaker.textShape2(size,str,font);
	    }
            break;
        default:
            clip[0] = ShapeMaker.squareShape(size);
            break;
        }
        return clip;
    }
    /**
     * Returns the 19 selectable types in display order, without TYPE_BASIC; the array length has
     * to match the number of entries written below.
     */
    public static int[] getAllTypes() {
        int type[] = new int[19];
        int i = 0;
        type[i++] = TYPE_CIRCLE;
        type[i++] = TYPE_TRIANGLE;
        type[i++] = TYPE_SLANT1;
        type[i++] = TYPE_SLANT2;
        type[i++] = TYPE_HORIZONTAL;
        type[i++] = TYPE_VERTICAL;
        type[i++] = TYPE_STAR;
        type[i++] = TYPE_STAR10;
        type[i++] = TYPE_BAT;
        type[i++] = TYPE_ANT;
        type[i++] = TYPE_HAND;
        type[i++] = TYPE_SPIDER;
        type[i++] = TYPE_SCOTTY;
        type[i++] = TYPE_SQUARE;
        type[i++] = TYPE_SPLATTER;
        type[i++] = TYPE_SOFTROUND;
        type[i++] = TYPE_HOLLOWCIRCLE;
        type[i++] = TYPE_HASHES;
        type[i++] = TYPE_TEXT;
        return type;
    }
    /**
     * Returns one preview shape per entry of getAllTypes, at the same index. Soft round reuses the
     * circle, hashes use only the unrotated hash, and text uses the single letter A through
     * textShape rather than textShape2.
     */
    public static Shape[] getAllShapes(float s) {
        float size = s;
        int i = 0;

        // Hashes and text each come out as a single shape.
        Shape clip[] = new Shape[19];
        clip[i++] = ShapeMaker.circleShape(size);
        clip[i++] = ShapeMaker.triangleShape(size);
        clip[i++] = ShapeMaker.slant1LineShape(size);
        clip[i++] = ShapeMaker.slant2LineShape(size);
        clip[i++] = ShapeMaker.horizontalLineShape(size);
        clip[i++] = ShapeMaker.verticalLineShape(size);
        clip[i++] = ShapeMaker.starShape(size);
        clip[i++] = ShapeMaker.star10Shape(size);
        clip[i++] = ShapeMaker.batShape(size);
        clip[i++] = ShapeMaker.antShape(size);
        clip[i++] = ShapeMaker.handShape(size);
        clip[i++] = ShapeMaker.spiderShape(size);
        clip[i++] = ShapeMaker.scottyShape(size);
        clip[i++] = ShapeMaker.squareShape(size);
        clip[i++] = ShapeMaker.splatterShape(size,5f);
        clip[i++] = ShapeMaker.circleShape(size);
        clip[i++] = ShapeMaker.hollowCircleShape(size);
        clip[i++] = ShapeMaker.hashShape(size,0f);
        Font font = new Font("SansSerif",Font.PLAIN,(int)size);
        String str = "A";
        clip[i++] = ShapeMaker.textShape(size,str,font);
	return clip;
    }
    /**
     * Returns a fixed spacing value for the five listed types and 0.0 for every other type,
     * including unknown values.
     */
    public static float getSpacing(int type) {
        switch(type) {
            case TYPE_SPLATTER: return 0.2f;
            case TYPE_SOFTROUND: return 0.2f;
            case TYPE_HOLLOWCIRCLE: return 0.5f;
            case TYPE_HASHES: return 0.5f;
            case TYPE_TEXT: return 1.0f;
        }
        return 0.0f;
    }
    /**
     * Maps a type to its display name; TYPE_BASIC, TYPE_HASHES, TYPE_TEXT and any unknown value
     * return "Unknown Brush Type".
     */
    public static String getName(int type) {
        String n = UNKNOWN;
        switch(type) {
        case TYPE_CIRCLE:
            n = CIRCLE;
            break;
        case TYPE_TRIANGLE:
            n = TRIANGLE;
            break;
        case TYPE_SLANT1:
            n = SLANT1;
            break;
        case TYPE_SLANT2:
            n = SLANT2;
            break;
        case TYPE_HORIZONTAL:
            n = HORIZONTAL;
            break;
        case TYPE_VERTICAL:
            n = VERTICAL;
            break;
        case TYPE_STAR:
            n = STAR;
            break;
        case TYPE_STAR10:
            n = STAR10;
            break;
        case TYPE_BAT:
            n = BAT;
            break;
        case TYPE_ANT:
            n = ANT;
            break;
        case TYPE_HAND:
            n = HAND;
            break;
        case TYPE_SPIDER:
            n = SPIDER;
            break;
        case TYPE_SCOTTY:
            n = SCOTTY;
            break;
        case TYPE_SQUARE:
            n = SQUARE;
            break;
        case TYPE_SPLATTER:
            n = SPLATTER;
            break;
        case TYPE_SOFTROUND:
            n = SOFTROUND;
            break;
        case TYPE_HOLLOWCIRCLE:
            n = HOLLOWCIRCLE;
            break;
        default:
            break;
        }
        return n;
    }
}
