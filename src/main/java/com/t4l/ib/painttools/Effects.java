/*
 * Paints image effects with a brush. Each dab replaces the pixels under the brush with a filtered
 * version of the image (lighten, darken, blur, sharpen, saturation changes, red-eye, median
 * denoise, grayscale or sepia) and draws them into the painter's scratch image, shaped by the
 * brush's alpha. initPainter must run first: it reads the effect type, size and softness from
 * roaming preferences, records the target image and rebuilds the brush. On a stroke's first dab,
 * putFigure_texture copies the source pixels into a pooled array and creates a cache of filtered
 * pixels; putFigure then fills every dab from that cache, calling fastEffect only for pixels not
 * yet computed. doMouseReleased returns the arrays to the pool, so each stroke filters the image
 * as copied at its first dab.
 */
package com.t4l.ib.painttools;

import com.t4l.Closet;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PixelUtils;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brush;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Brush painter whose dabs take their colours from filtered image pixels rather than from a paint
 * colour; the pixel buffers below live for one stroke only.
 */
public class Effects extends BrushPainter
{

    /**
     * Preference key for the selected effect type; initPainter reads it with TYPE_BLUR as the
     * default.
     */
    public static String effects_type = "effects_type";

    /**
     * Preference key for the brush size (default 100); initPainter reads it into both strokeWidth
     * and currentPressure.
     */
    public static String effects_size = "effects_size";

    /**
     * Preference key for the brush edge softness; initPainter reads it with 0.8 as the default.
     */
    public static String effects_softness = "effects_softness";

    // ================================================================
    // Fast Vars
    // ================================================================
    int[] source_array;

    /**
     * Cache parallel to source_array: entry y * source_width + x holds the filtered pixel, and
     * min_int means it has not been computed in this stroke.
     */
    int[] filtered_array;
    
    /**
     * One dab's filtered pixels in brush coordinates, with row stride brushWidth; 0 is left
     * wherever nothing could be filtered.
     */
    int[] scratch_array;

    /**
     * Size of the source image, taken in initPainter; it gives the length and row stride of
     * source_array and filtered_array.
     */
    int source_width;

    int source_height;

    /**
     * Sentinel for "not filtered yet" in filtered_array, and the fastEffect result that means
     * "nothing to paint".
     */
    int min_int = Integer.MIN_VALUE;

    /**
     * The target image, set by initPainter; its pixels are copied into source_array at the first
     * dab of each stroke.
     */
    BufferedImage source;

    /**
     * Effect type ids 0 to 9, stored under effects_type and switched on by fastEffect, getName and
     * getIcon.
     */
    public static final int TYPE_LIGHTEN = 0;

    public static final int TYPE_DARKEN = 1;

    public static final int TYPE_BLUR = 2;

    public static final int TYPE_SHARPEN = 3;

    public static final int TYPE_DESATURATE = 4;

    public static final int TYPE_SATURATE = 5;

    public static final int TYPE_REDEYE = 6;

    public static final int TYPE_REMOVENOISE = 7;

    public static final int TYPE_GRAYSCALE = 8;

    public static final int TYPE_SEPIA = 9;

    /**
     * Kept within [0, 1] by setPressure.
     */
    public float PRESSURE = 1.0F;

    public float LIGHTEN_AMOUNT = 0.05F;

    public float DARKEN_AMOUNT = -0.05F;

    public float SATURATE_AMOUNT = 0.15F;

    public float DESATURATE_AMOUNT = -0.15F;

    public float SHARPEN_AMOUNT = 1.0F;

    /**
     * An ARGB image strokeWidth pixels square that receives scratch_array and is then cut to the
     * brush shape before drawing.
     */
    BufferedImage clone_scratch;

    ImageFilter filter;

    /**
     * Mask built from a brush image in initPainter.
     */
    BufferedImage mask;

    /**
     * Starts as grayscale and is replaced from preferences by initPainter.
     */
    int filterType = TYPE_GRAYSCALE;

    /**
     * Brush diameter in pixels; it sizes the brush, its outline, clone_scratch and scratch_array.
     */
    float strokeWidth = 20;

    float currentPressure = 1.0F;

    /**
     * Softness passed to the brush factory when getCurrentBrush rebuilds the brush.
     */
    float currentSoftness = 0.0F;

    /**
     * Passes 0 as the BrushPainter type argument.
     */
    public Effects(ApplicationFrame frame)
    {
        this(frame, 0);
    }

    public Effects(ApplicationFrame frame, int type)
    {
        super(frame, type);
        // Limits the painter to the effects workspace mode and marks it as a filter painter.
        vcpModes = new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.EFFECTS_MODE };
        paintMethod = Painter.PaintMethod.FILTER;
    }

    /** Each dot of a stroke is one effect dab, laid into the scratch image by putFigure_texture. */
    @Override
    public Rectangle2D paintDot(double x, double y, BufferedImage dest, double dx, double dy, float pressure)
    {
        // Start and end are the same point and forceDraw is true, so the step threshold in
        // putFigure is bypassed and the dabs land at (x, y); putFigure requests its own repaint.
        putFigure_texture(x, y, x, y, true, null);
        return null;
    }

    double distance = 0;

    double drawnx = -999999, drawny = -999999;

    /**
     * Sets up the per-stroke buffers on the first dab after a release, then draws. source_array
     * takes a copy of every source pixel, filtered_array is filled with min_int so every entry
     * reads as unfiltered, and scratch_array and clone_scratch each hold one strokeWidth-square
     * dab. Later dabs of the same stroke reuse them. For a 100-pixel brush on a 640x480 image,
     * that is two arrays of 307200 ints plus one of 10000.
     */
    protected void putFigure_texture(double x1, double y1, double x2, double y2,
            boolean forceDraw, AffineTransform transform)
    {
        if (source_array == null)
        {
            clone_scratch = ImageUtilities.createBufferedImage((int) strokeWidth,
                (int) strokeWidth, BufferedImage.TYPE_INT_ARGB, true);
            source_array = Closet.getIntArray(source_width * source_height);
            // The int array is filled in row-major order with stride source_width, and fastEffect
            // reads each element as a packed ARGB pixel at y * source_width + x.
            source.getRaster().getDataElements(0, 0, source_width, source_height, source_array);
            filtered_array = Closet.getIntArray(source_width * source_height);
            Arrays.fill(filtered_array, min_int);
            scratch_array = Closet.getIntArray((int)strokeWidth * (int)strokeWidth);
        }

        
        putFigure(x1, y1, x2, y2, forceDraw, transform);
    }

    /**
     * Debug-only running time and dab count, printed as an average every ten dabs.
     */
    long filterTime = 0;

    long filterCycle = 0;

    long timer_scratch = 0;

    long timer_filter = 0;
    
    long timer_mask = 0;
    
    long timer_draw = 0;

    /**
     * Counts dabs that reached the pixel fill; doMouseReleased divides the timer totals by it.
     */
    int timer_counter = 0;
    
    @Override
    protected void doMousePressed(MouseEvent e)
    {
        // Only the debug counters are reset here; the pixel buffers are built by the first dab.
        super.doMousePressed(e);
        timer_counter = 0;
        timer_scratch = 0;
        timer_filter = 0;
        timer_mask = 0;
        timer_draw = 0;
    }

    @Override
    protected void doMouseReleased(MouseEvent e)
    {
        // Returns the three pooled arrays to Closet and nulls them, so the next stroke's first dab
        // recopies the source and starts with an empty filter cache.
        super.doMouseReleased(e);
        if (source_array != null)
        {
            Closet.putIntArray(source_array);
        }
        if (filtered_array != null)
        {
            Closet.putIntArray(filtered_array);
        }
        if (scratch_array != null)
        {
            Closet.putIntArray(scratch_array);
        }
        
        source_array = null;
        filtered_array = null;
        scratch_array = null;
        
        if (!Tech4Learning.isDebugging()) return;
        
        // Averages are printed only in debugging mode and only when at least one dab was counted,
        // which also keeps the division by timer_counter away from zero.
        if (timer_counter <= 0) return;
        
        System.out.println("Draw Scratch (ms): "+(timer_scratch/timer_counter));
        System.out.println("Fitler (ms): "+(timer_filter/timer_counter));
        System.out.println("Mask (ms): "+(timer_mask/timer_counter));
        System.out.println("Draw Final (ms): "+(timer_draw/timer_counter));
        
    }
        
    /**
     * Lays dabs along the line from (x1, y1) to (x2, y2) into scratchImage, then asks for a
     * repaint of the segment in screen coordinates. Unless forceDraw is set, nothing is drawn
     * until the end point lies more than one step from the last drawn point, which thins out dense
     * mouse events.
     */
    protected void putFigure(double x1, double y1, double x2, double y2, boolean forceDraw,
            AffineTransform transform)
    {
        VisualCanvasPanel vcp = getVCP();
        // Without a canvas there is nothing to transform or repaint, so the segment is dropped
        // before any Graphics is created.
        if (vcp == null) return;
        Graphics2D g2 = scratchImage.createGraphics();

        // We need to figure out where we are in the drawing...

        if (abrush == null) getCurrentBrush();
        double spacing = abrush.calculateSpacing();
        BufferedImage bimage = getCurrentBrush().createImage();
        // A negative reading means no tablet, and the composite stays at its default. Otherwise
        // the pressure becomes the alpha of every dab in this call, halved below 0.95: 0.8 draws
        // at 0.4, while 0.97 draws at 0.97.
        float pressure = Tablet.getTabletPressure();
        if (pressure >= 0)
        {
            // FIXME: This is pretty bad, but it works...
            if (pressure < 0.95)
            {
                pressure *= 0.5f;
            }
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
        }
        double dx = x2 - x1;
        double dy = y2 - y1;
        double distance = Math.sqrt((dx * dx) + (dy * dy));
        // A zero-length segment gets length 1 so the slope divisions stay finite; both slopes are
        // then 0, so every dab of the loop lands on (x1, y1).
        if (distance == 0) distance = 1;
        double slopex = (dx / distance);
        double slopey = dy / distance;
        int brushWidth = bimage.getWidth();
        int brushHeight = bimage.getHeight();
        double brushWidthRadius = brushWidth * 0.5f;
        double brushHeightRadius = brushHeight * 0.5f;
        // Spacing is a fraction of brush width, and non-positive spacing falls back to 0.025, so a
        // 100-pixel brush steps 2.5 pixels per dab.
        if (spacing <= 0.0)
        {
            spacing = 0.025;
        }
        double stepSize = (double) brushWidth * spacing;
        boolean drawfirst = true;

        boolean draw = forceDraw;

        if (draw == false)
        {

            // The value -999999 means no dab has been laid yet, so the first unforced call adopts
            // (x1, y1) as the last drawn point.
            if (drawnx == -999999)
            {
                drawnx = x1;
            }
            if (drawny == -999999)
            {
                drawny = y1;
            }

            double ddx = x2 - drawnx;
            double ddy = y2 - drawny;
            double ddistance = Math.sqrt((ddx * ddx) + (ddy * ddy));

            // Example: with stepSize 2.5 and last drawn point (10, 10), an end point of (12, 11)
            // is about 2.24 away and draws nothing, while (13, 10) is 3 away and draws the whole
            // segment from (x1, y1).
            if (ddistance > stepSize)
            {
                draw = true;
                drawnx = x2;
                drawny = y2;
            }
        }

        if (draw)
        {

            // i is the distance along the segment, so dabs fall at 0, stepSize, 2 * stepSize and
            // so on up to the segment length, each centred on the point that far along.
            for (double i = 0; i <= distance; i += stepSize)
            {
                long start = System.currentTimeMillis();
                if (!drawfirst)
                {
                    drawfirst = true;
                }
                else
                {
                    // These could be pushed out of the loop
                    int dx1 = (int) (x1 + (i * slopex) - brushWidthRadius);
                    int dy1 = (int) (y1 + (i * slopey) - brushHeightRadius);
                    int dx2 = dx1 + brushWidth;
                    int dy2 = dy1 + brushHeight;
                    int sx = 0, sy = 0;

                    // Clips the dab to scratchImage. On the right or bottom, the width or height
                    // shrinks. On the left or top, the destination starts at 0 and sx or sy
                    // records how many brush columns or rows fall off. Example: a 100-wide dab at
                    // dx1 = -30 becomes dx1 = 0 with sx = 30, so brush columns 30 to 99 land on
                    // scratch columns 0 to 69.
                    if (dx2 > scratchImage.getWidth())
                    {
                        dx2 = scratchImage.getWidth();
                        brushWidth = dx2 - dx1;
                    }
                    if (dx1 < 0)
                    {
                        dx1 = 0;
                        sx = brushWidth - dx2;
                    }
                    if (dy2 > scratchImage.getHeight())
                    {
                        dy2 = scratchImage.getHeight();
                        brushHeight = dy2 - dy1;
                    }
                    if (dy1 < 0)
                    {
                        dy1 = 0;
                        sy = brushHeight - dy2;
                    }

                    // A dab with nothing left after clipping ends the whole call, including the
                    // remaining dabs and the repaint.
                    if (brushWidth < 1 || brushHeight < 1) return;

                    // ================================================================
                    // Now, fill the scratch array with pixels based on the array
                    // boundaries

                    timer_counter++;
                   
                    //Grab the pixel at the draw position                    
                    long s = System.currentTimeMillis();
                    Arrays.fill(scratch_array, 0);
                    
                    s = System.currentTimeMillis();
                    boolean set = false;
                    // (tx, ty) is the image pixel under brush pixel (x, y). With sx = 30, the
                    // first 30 columns map to negative tx and stay transparent. The source bounds
                    // are checked separately from the scratchImage clip.
                    for(int y=0;y<brushHeight;y++)
                    {
                        for(int x=0;x<brushWidth;x++)
                        {
                            int tx = dx1 + (x-sx);
                            int ty = dy1 + (y-sy);
                            
                            if ((tx >= 0) && (tx < source_width) && (ty >= 0) && (ty < source_height))
                            {
                                int pixel = filtered_array[ty * source_width + tx];
                                // A filter result that itself equals min_int cannot be told apart
                                // from the sentinel, so it is neither cached nor painted, and it
                                // is recomputed on each dab.
                                if (pixel == min_int)
                                {    
                                    pixel = fastEffect(tx, ty);
                                    if (pixel != min_int) filtered_array[ty * source_width + tx] = pixel;
                                }
                            
                                if (pixel != min_int)
                                {
                                    scratch_array[y * brushWidth + x] = pixel;
                                    set = true;
                                }
                            }
                                
                        }
                    }
                    
                    // If no pixel under the dab could be filtered, the call ends here without
                    // drawing or repainting.
                    if (set == false) return;
                    
                    // Only the top-left brushWidth by brushHeight block of clone_scratch is
                    // overwritten, which is why the draw below reads source columns only up to
                    // brushWidth.
                    clone_scratch.getRaster().setDataElements(0, 0, brushWidth, brushHeight, scratch_array);            
                    
                    //3. Mask the data                    
                    s = System.currentTimeMillis();
                    //Build the mask image filtered using the mask
                    Graphics2D g = clone_scratch.createGraphics();
                    // DstIn keeps the filtered colours but multiplies their alpha by the brush
                    // image's alpha. This cuts the square dab to the brush outline and softness,
                    // and the brush's own colour has no effect.
                    g.setComposite(AlphaComposite.DstIn);
                    g.drawImage(bimage, 0,0, null);
                    g.dispose();
                    
                    //4. Draw the effect into the scratch image

                    s = System.currentTimeMillis();                    
                    // Maps the source rectangle (sx, sy) to (brushWidth, brushHeight) onto the
                    // destination (dx1, dy1) to (dx2, dy2). After clipping both are the same size,
                    // e.g. 70 wide in the left-clip example, so nothing is scaled; g2's pressure
                    // composite applies here.
                    g2.drawImage(clone_scratch, dx1, dy1, dx2, dy2, sx, sy, brushWidth, brushHeight, null);
                    timer_draw += System.currentTimeMillis() - s;

                }

                // Debug only: every ten dabs the mean time per dab is printed with the effect
                // type, and then the totals restart.
                if (Tech4Learning.isDebugging())
                {
                    filterTime += System.currentTimeMillis() - start;
                    filterCycle++;
                    if (filterCycle == 10)
                    {
                        System.out.println("Painting " + filterType + " Average(ms): "
                                + (filterTime / 10.0f));
                        filterCycle = 0;
                        filterTime = 0;
                    }
                }
            } // END FOR
        }

        // Both segment ends are converted from image to screen coordinates for repaintSegment; g2
        // is disposed only after all dabs are drawn.
        Point2D p2 = vcp.transformToScreen(new Point2D.Double(x1, y1));
        Point2D p1 = vcp.transformToScreen(new Point2D.Double(x2, y2));
        g2.dispose();
        repaintSegment((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
    }

    protected void repaintSegment(int x1, int y1, int x2, int y2)
    {
        // Adds strokeWidth as the first argument of the superclass overload, so callers here pass
        // only the two screen points.
        super.repaintSegment(strokeWidth, x1, y1, x2, y2);
    }

    Brush brushImage = null;

    Paint currentBrushColor = null;

    AbstractBrushFactory abrush = null;

    /**
     * Per-instance scratch for fastEffect, reused on every call rather than allocated per pixel,
     * so calls on one instance must not overlap.
     */
    int pixel;

    int alpha;

    int r;

    int g;

    int b;

    int gray;

    int count;

    /**
     * Rebuilds the cached brush when none exists or needToRebuildBrush is set. It always uses
     * Brushes.DEFAULT_BRUSH at strokeWidth square with the current softness, and also resets
     * currentBrushType to that default. setCursor(getBrushShape()) cannot recurse, because abrush
     * is already non-null when getBrushShape checks it.
     */
    protected Brush getCurrentBrush()
    {
        if ((abrush == null) || (needToRebuildBrush == true))
        {

            Hashtable brushes = Brushes.getBrushes();
            currentBrushType = Brushes.DEFAULT_BRUSH;
            abrush = (AbstractBrushFactory) brushes.get(currentBrushType);
            // Factories without softness support ignore currentSoftness.
            if (abrush.hasSoftness())
            {
                abrush.setSoftness(currentSoftness);
            }
            abrush.set3D(false);
            if (brushImage != null) brushImage.dispose();
            // The colour does not matter: putFigure uses this brush's image only through its
            // alpha, as a DstIn mask.
            brushImage = abrush.createBrush(new Dimension((int) strokeWidth, (int) strokeWidth),
                Color.black);

            setCursor(getBrushShape());
            needToRebuildBrush = false;
        }

        return brushImage;
    }

    @Override
    public Shape getBrushShape()
    {
        // Builds the brush first if needed so that abrush is set; the outline is sized to
        // strokeWidth and is used for the cursor.
        if (abrush == null)
        {
            getCurrentBrush();
        }
        return abrush.getOutline(new Dimension((int) strokeWidth, (int) strokeWidth));
    }

    /**
     * Does nothing unless the target member is a VisualImage. The abrush and brushImage declared
     * here are locals that shadow the fields, so building the mask leaves the cached brush alone.
     * Setting needToRebuildBrush then makes getCurrentBrush rebuild it at the new size and
     * softness.
     */
    public void initPainter()
    {
        VisualMember m = getTargetMember();
        if (m instanceof VisualImage)
        {
            vi = (VisualImage) m;
            filterType = PreferenceManager.roaming.getInt(effects_type, TYPE_BLUR);
            strokeWidth = PreferenceManager.roaming.getFloat(effects_size, 100);
            currentPressure = PreferenceManager.roaming.getFloat(effects_size, 100);
            currentSoftness = PreferenceManager.roaming.getFloat(effects_softness, 0.8f);

            Hashtable brushes = Brushes.getBrushes();

            AbstractBrushFactory abrush = (AbstractBrushFactory) brushes.get(Brushes.DEFAULT_BRUSH);

            Brush brushImage = abrush.createBrush(new Dimension((int) strokeWidth,
                (int) strokeWidth), getPaint());

            mask = Brushes.makeMask(brushImage.createImage());
            brushImage.dispose();
            brushImage = null;

            // Only the image reference and its size are kept here. Its pixels are copied at each
            // stroke's first dab, so edits made between strokes are seen by the next stroke.
            source = vi.getBufferedImage();
            source_width = source.getWidth();
            source_height = source.getHeight();
            needToRebuildBrush = true;
            getCurrentBrush();
        }
    }

    public float getPressure()
    {
        return PRESSURE;
    }

    public void setPressure(float pressure)
    {
        // Example: 1.4 becomes 1 and -0.2 becomes 0.
        this.PRESSURE = PixelUtils.clamp(pressure, 0, 1.0f);
    }

    public float getDarkenAmount()
    {
        return DARKEN_AMOUNT;
    }

    public void setDarkenAmount(float darken_amount)
    {
        this.DARKEN_AMOUNT = darken_amount;
    }

    public float getDesaturateAmount()
    {
        return DESATURATE_AMOUNT;
    }

    public void setDesaturateAmount(float desaturate_amount)
    {
        this.DESATURATE_AMOUNT = desaturate_amount;
    }

    public float getLightenAmount()
    {
        return LIGHTEN_AMOUNT;
    }

    public void setLightenAmount(float lighten_amount)
    {
        this.LIGHTEN_AMOUNT = lighten_amount;
    }

    public float getSaturateAmount()
    {
        return SATURATE_AMOUNT;
    }

    public void setSaturateAmount(float saturate_amount)
    {
        this.SATURATE_AMOUNT = saturate_amount;
    }

    public float getSharpenAmount()
    {
        return SHARPEN_AMOUNT;
    }

    public void setSharpenAmount(float sharpen_amount)
    {
        this.SHARPEN_AMOUNT = sharpen_amount;
    }

    /**
     * Returns a new array of eight type ids, in alphabetical order of their names; TYPE_DESATURATE
     * and TYPE_SATURATE are not included, though getName and getIcon handle them.
     */
    public static int[] getAllTypes()
    {
        int[] ret =
            { TYPE_BLUR, TYPE_DARKEN, TYPE_GRAYSCALE, TYPE_LIGHTEN, TYPE_REDEYE,
                TYPE_REMOVENOISE, TYPE_SEPIA, TYPE_SHARPEN };
        return ret;
    }

    public static String getName(int type)
    {
        // Any id outside 0 to 9 falls through to UNKNOWN.
        switch (type)
        {
            case TYPE_BLUR:
                return BLUR;
            case TYPE_DARKEN:
                return DARKEN;
            case TYPE_DESATURATE:
                return DESATURATE;
            case TYPE_LIGHTEN:
                return LIGHTEN;
            case TYPE_REDEYE:
                return REDEYE;
            case TYPE_REMOVENOISE:
                return REMOVENOISE;
            case TYPE_SATURATE:
                return SATURATE;
            case TYPE_SEPIA:
                return SEPIA;
            case TYPE_SHARPEN:
                return SHARPEN;
            case TYPE_GRAYSCALE:
                return GRAYSCALE;
        }
        return UNKNOWN;
    }

    public static ImageIcon getIcon(int type)
    {
        String s = null;
        // Maps the id to a bundled JPEG resource path; for an id without a case, the path passed
        // to Tech4Learning.getIcon is null.
        switch (type)
        {
            case TYPE_BLUR:
                s = "ib/resources/ib3_effects_painter_icons/fxpBlur.jpg";
                break;
            case TYPE_DARKEN:
                s = "ib/resources/ib3_effects_painter_icons/fxpDarken.jpg";
                break;
            case TYPE_DESATURATE:
                s = "ib/resources/ib3_effects_painter_icons/fxpDesaturate.jpg";
                break;
            case TYPE_LIGHTEN:
                s = "ib/resources/ib3_effects_painter_icons/fxpLighten.jpg";
                break;
            case TYPE_REDEYE:
                s = "ib/resources/ib3_effects_painter_icons/fxpRedEye.jpg";
                break;
            case TYPE_REMOVENOISE:
                s = "ib/resources/ib3_effects_painter_icons/fxpRemoveNoise.jpg";
                break;
            case TYPE_SATURATE:
                s = "ib/resources/ib3_effects_painter_icons/fxpSaturate.jpg";
                break;
            case TYPE_SEPIA:
                s = "ib/resources/ib3_effects_painter_icons/fxpSepia.jpg";
                break;
            case TYPE_SHARPEN:
                s = "ib/resources/ib3_effects_painter_icons/fxpSharpen.jpg";
                break;
            case TYPE_GRAYSCALE:
                s = "ib/resources/ib3_effects_painter_icons/fxpGreyscale.jpg";
                break;
        }
        return Tech4Learning.getIcon(s);
    }

    // ================================================================
    // Filter Stuff

    float[] hsl = new float[3]; // scratch for HSL conversions.
    int[] newColor = new int[3]; // result of HSB to conversions.
    // Should probably be normal rgb ints if you want to be clean about it. 
    float hue, sat, bri;

    /**
     * Returns the filtered ARGB value of source pixel (x, y) for the current filterType, or
     * min_int for an unknown type. Callers pass only in-bounds coordinates. Neighbourhood effects
     * read the unfiltered source_array, never earlier results, so overlapping dabs do not
     * compound.
     */
    protected int fastEffect(int x, int y)
    {
        switch (filterType)
        {
            // =========================
            // =========================
            case TYPE_LIGHTEN:
            {
                pixel = source_array[y * source_width + x];
                // Alpha is unpacked and carried through unchanged by this and every other
                // single-pixel effect.
                alpha = (pixel >> 24) & 0xFF;
                r = (pixel >> 16) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = (pixel >> 0) & 0xFF;
                PixelUtils.RGBtoHSB(r, g, b, hsl);
                hue = hsl[0];
                sat = hsl[1];
                bri = hsl[2];
                // Brightness rises by 12.75, which is 5% of the 0 to 255 range the clamps assume,
                // and is capped at 255.
                bri += 12.75F;
                bri = PixelUtils.clamp(bri, 0, 255);
                PixelUtils.HSBtoRGB(hue, sat, bri, newColor);
                r = PixelUtils.clamp(newColor[0], 0, 255);
                g = PixelUtils.clamp(newColor[1], 0, 255);
                b = PixelUtils.clamp(newColor[2], 0, 255);
                return (alpha << 24 | r << 16 | g << 8 | b << 0);
            }

            // =========================
            // =========================
            case TYPE_DARKEN:
            {
                pixel = source_array[y * source_width + x];
                alpha = (pixel >> 24) & 0xFF;
                r = (pixel >> 16) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = (pixel >> 0) & 0xFF;
                PixelUtils.RGBtoHSB(r, g, b, hsl);
                hue = hsl[0];
                sat = hsl[1];
                bri = hsl[2];
                // Mirrors lighten: it subtracts 12.75 and clamps at 0.
                bri -= 12.75F;
                bri = PixelUtils.clamp(bri, 0, 255);
                PixelUtils.HSBtoRGB(hue, sat, bri, newColor);
                r = PixelUtils.clamp(newColor[0], 0, 255);
                g = PixelUtils.clamp(newColor[1], 0, 255);
                b = PixelUtils.clamp(newColor[2], 0, 255);
                return (alpha << 24 | r << 16 | g << 8 | b << 0);
            }

            // =========================
            // =========================
            case TYPE_BLUR:
            {
                // Box blur over the 3x3 neighbourhood, counting only neighbours inside the image:
                // a corner pixel averages 4 values and an edge pixel 6. Integer division
                // truncates, e.g. a channel sum of 1000 over 9 gives 111.
                r = g = b = 0;
                alpha = 0;
                count = 0;

                // this needs to be optimized.
                for (int dy = -1; dy <= 1; dy++)
                {
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        int nx = x + dx;
                        int ny = y + dy;
                        if ((nx >= 0) && (nx < source_width) && (ny >= 0) && (ny < source_height))
                        {
                            pixel = source_array[(ny * source_width + nx)];
                            alpha += (pixel >> 24) & 0xFF;
                            r += (pixel >> 16) & 0xFF;
                            g += (pixel >> 8) & 0xFF;
                            b += (pixel >> 0) & 0xFF;
                            ++count;
                        }
                    }
                }
                // count is at least 1 whenever (x, y) itself lies inside the image, which
                // putFigure checks before calling.
                if (count > 0)
                {
                    alpha = PixelUtils.clamp(alpha / count, 0, 255);
                    r = PixelUtils.clamp(r / count, 0, 255);
                    g = PixelUtils.clamp(g / count, 0, 255);
                    b = PixelUtils.clamp(b / count, 0, 255);
                    return (alpha << 24 | r << 16 | g << 8 | b << 0);
                }
            }
                break;

            // =========================
            // =========================
            case TYPE_SHARPEN:
            {
                r = g = b = 0;
                alpha = 0;
                count = 0;

                // The kernel is built once, with sides -1, corners 0 and centre 5 (4 + 0 + 1). The
                // weights sum to 1, so flat areas are unchanged: a uniform 100 gives 5 * 100 - 4 *
                // 100 = 100.
                if (sharpen_kernel == null)
                {
                    float corner = 0;
                    float side = -1;
                    float center = (side * -4) + (corner * -4) + 1;
                    float[] k =
                        { corner, side, corner, 
                          side, center, side, 
                          corner, side, corner };
                    sharpen_kernel = k;
                }
                int kp = 0;
                for (int dy = -1; dy <= 1; dy++)
                {
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        int nx = x + dx;
                        int ny = y + dy;
                        
                        // Out-of-image neighbours are skipped rather than padded, so border
                        // weights no longer sum to 1. At a corner only the centre and two sides
                        // remain, 5 - 1 - 1 = 3. Alpha is sharpened like the colour channels.
                        if ((nx >= 0) && (nx < source_width) && (ny >= 0) && (ny < source_height))
                        {
                            pixel = source_array[(ny * source_width + nx)];
                            kp = (dy + 1) * 3 + (dx + 1);
                            alpha += sharpen_kernel[kp] * ((pixel >> 24) & 0xFF);
                            r += sharpen_kernel[kp] * ((pixel >> 16) & 0xFF);
                            g += sharpen_kernel[kp] * ((pixel >> 8) & 0xFF);
                            b += sharpen_kernel[kp] * ((pixel >> 0) & 0xFF);
                            ++count;
                        }
                    }
                }
                if (count > 0)
                {
                    // Unlike blur, the sum is not divided by count, because the kernel already
                    // sums to 1; clamping catches the overshoot at strong edges.
                    alpha = PixelUtils.clamp(alpha, 0, 255);
                    r = PixelUtils.clamp(r, 0, 255);
                    g = PixelUtils.clamp(g, 0, 255);
                    b = PixelUtils.clamp(b, 0, 255);
                    return (alpha << 24 | r << 16 | g << 8 | b << 0);
                }
            }
                break;

            // =========================
            // =========================
            case TYPE_DESATURATE:
            {
                pixel = source_array[y * source_width + x];
                alpha = (pixel >> 24) & 0xFF;
                r = (pixel >> 16) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = (pixel >> 0) & 0xFF;
                PixelUtils.RGBtoHSB(r, g, b, hsl);
                hue = hsl[0];
                sat = hsl[1];
                bri = hsl[2];
                // Saturation drops by 38.25, which is 15% of 255; the saturate case adds the same
                // amount.
                sat -= 38.25F;
                sat = PixelUtils.clamp(sat, 0, 255);
                PixelUtils.HSBtoRGB(hue, sat, bri, newColor);
                r = PixelUtils.clamp(newColor[0], 0, 255);
                g = PixelUtils.clamp(newColor[1], 0, 255);
                b = PixelUtils.clamp(newColor[2], 0, 255);
                return (alpha << 24 | r << 16 | g << 8 | b << 0);
            }

            // =========================
            // =========================
            case TYPE_SATURATE:
            {
                pixel = source_array[y * source_width + x];
                alpha = (pixel >> 24) & 0xFF;
                r = (pixel >> 16) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = (pixel >> 0) & 0xFF;
                PixelUtils.RGBtoHSB(r, g, b, hsl);
                hue = hsl[0];
                sat = hsl[1];
                bri = hsl[2];
                sat += 38.25F;
                sat = PixelUtils.clamp(sat, 0, 255);
                PixelUtils.HSBtoRGB(hue, sat, bri, newColor);
                r = PixelUtils.clamp(newColor[0], 0, 255);
                g = PixelUtils.clamp(newColor[1], 0, 255);
                b = PixelUtils.clamp(newColor[2], 0, 255);
                return (alpha << 24 | r << 16 | g << 8 | b << 0);

            }

            // =========================
            // =========================
            case TYPE_REDEYE:
            // Replace the red channel with the smaller of green and blue.
            {
                pixel = source_array[y * source_width + x];
                alpha = (pixel >> 24) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = (pixel >> 0) & 0xFF;
                // Example: (200, 80, 60) becomes (60, 80, 60), while green and blue are kept as
                // they were.
                r = Math.min(g, b);
                return (alpha << 24 | r << 16 | g << 8 | b << 0);
            }

            // =========================
            // =========================
            case TYPE_REMOVENOISE:
            {
                // Median filter per channel. Each channel of the in-bounds neighbours is collected
                // and sorted on its own, so the result can mix values from different neighbours.
                // With all nine neighbours present, m = 4 picks the middle of nine.
                r = g = b = 0;
                alpha = 0;
                count = 0;
                // New zero-filled arrays are made on every call; entries past count stay 0 and are
                // included in the sort.
                int[] aa = new int[9];
                int[] ra = new int[9];
                int[] ga = new int[9];
                int[] ba = new int[9];
                for (int dy = -1; dy <= 1; dy++)
                {
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        int nx = x + dx;
                        int ny = y + dy;
                        if ((nx >= 0) && (nx < source_width) && (ny >= 0) && (ny < source_height))
                        {
                            pixel = source_array[(ny * source_width + nx)];
                            aa[count] = (pixel >> 24) & 0xFF;
                            ra[count] = (pixel >> 16) & 0xFF;
                            ga[count] = (pixel >> 8) & 0xFF;
                            ba[count] = (pixel >> 0) & 0xFF;
                            ++count;
                        }
                    }
                }

                if (count > 0)
                {
                    Arrays.sort(aa);
                    Arrays.sort(ra);
                    Arrays.sort(ga);
                    Arrays.sort(ba);
                    int m = count / 2;
                    // this could be smarter...
                    alpha = aa[m];
                    r = ra[m];
                    g = ga[m];
                    b = ba[m];
                    return (alpha << 24 | r << 16 | g << 8 | b << 0);
                }
            }
                break;

            // =========================
            // =========================
            case TYPE_GRAYSCALE:
            {
                pixel = source_array[y * source_width + x];
                alpha = (pixel >> 24) & 0xFF;
                r = (pixel >> 16) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = (pixel >> 0) & 0xFF;

                // The weights sum to 1.0, so gray stays within 0 to 255 without a clamp: (100,
                // 200, 50) gives 30 + 118 + 5.5 = 153.5, truncated to 153.
                gray = (int) ((0.30 * r) + (0.59 * g) + (0.11 * b));
                return (alpha << 24 | gray << 16 | gray << 8 | gray << 0);
            }

            // =========================
            // =========================
            case TYPE_SEPIA:
            {
                pixel = source_array[y * source_width + x];
                alpha = (pixel >> 24) & 0xFF;
                r = (pixel >> 16) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = (pixel >> 0) & 0xFF;
                PixelUtils.RGBtoHSB(r, g, b, hsl);
                hue = hsl[0];
                sat = hsl[1];
                bri = hsl[2];
                // Saturation drops by 229.5 (90% of 255) and brightness rises by 51 (20% of 255,
                // unclamped). The channels then keep 72%, 63% and 48% of red, green and blue,
                // giving the brown tint.
                sat += -229.5F;
                sat = PixelUtils.clamp(sat, 0, 255);
                bri += 0.2f * 255;
                PixelUtils.HSBtoRGB(hue, sat, bri, newColor);
                r = (int) (newColor[0] * .72);
                g = (int) (newColor[1] * .63);
                b = (int) (newColor[2] * .48);

                // With contrast -1 both loops reduce to 2i - 128: below 128 it is i + (128 - i) *
                // -1, and from 128 up it is i - (i - 128) * -1. So 100 maps to 72, 50 to -28 and
                // 200 to 272, and the clamps below turn those into 72, 0 and 255.
                if (ctable == null)
                {
                    // Contrast -- usually [-1,1]
                    float contrast = -1.0f;
                    // create the table lazily...
                    ctable = new int[256];
                    for (int i = 0; i < 128; i++)
                    {
                        ctable[i] =
                        (int) (i + (Math.abs(128 - i) * (255.0f * contrast) / 255.0f));
                    }
                    for (int i = 128; i <= 255; i++)
                    {
                        ctable[i] =
                        (int) (i - (Math.abs(128 - i) * (255.0f * contrast) / 255.0f));
                    }
                }

                // adjust contrast. Should be tweaked to fit.
                r = PixelUtils.clamp(ctable[r], 0, 255);
                g = PixelUtils.clamp(ctable[g], 0, 255);
                b = PixelUtils.clamp(ctable[b], 0, 255);
                return (alpha << 24 | r << 16 | g << 8 | b << 0);

            }

            default:
                // Unknown types are logged and fall through to min_int, which putFigure treats as
                // nothing to paint.
                System.out.println("Unknow effects brush:" + filterType);
                break;
        }
        return min_int;
    }

    /**
     * Sepia contrast lookup, built on first use and then kept for the painter's lifetime.
     */
    int[] ctable = null;

    /**
     * 3x3 sharpen weights in row-major order, indexed by (dy + 1) * 3 + (dx + 1) and built on the
     * first sharpen call.
     */
    float[] sharpen_kernel;

    /**
     * Display names returned by getName; UNKNOWN covers ids that have no case.
     */
    private static final String UNKNOWN = "Unknown Effect Type";

    private static final String LIGHTEN = "Lighten";

    private static final String DARKEN = "Darken";

    private static final String BLUR = "Blur";

    private static final String SHARPEN = "Sharpen";

    private static final String SATURATE = "Saturate";

    private static final String DESATURATE = "Desaturate";

    private static final String REDEYE = "Red Eye Reduction";

    private static final String REMOVENOISE = "Remove Noise";

    private static final String GRAYSCALE = "Grayscale";

    private static final String SEPIA = "Sepia";
}
