/*
 * Turns a document loaded from a URL into a reusable brush template and renders it, on request, as
 * image brushes of a given size. The constructor parses the document once into the shared brush
 * member. Canvas documents are converted, and other supported XML types are created directly.
 * createBrush then writes the current fill into that member, possibly replaced by a soft-edged
 * gradient, and sets which extra group children are visible. It paints the member scaled and
 * centred into a fresh image. These writes persist on the shared member between calls, so each
 * createBrush call depends on the softness and 3D flags set before it. getOutline and
 * calculateSpacing read the same member and flags to give the brush's shape and dot spacing.
 */
package com.t4l.raster.paint;

import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.DiamondGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * A BrushFactory whose brush is a visual member loaded from a document file.
 * The brush is rendered on the fly at the requested size.
 */
public abstract class VisualBrushFactory extends AbstractBrushFactory {
    /**
     * Softness is painted as a radial gradient over the brush bounds.
     */
    public static int SOFTNESS_RADIAL = 0;

    /**
     * Softness is painted as a diamond gradient over the brush bounds.
     */
    public static int SOFTNESS_DIAMOND = 1;

    /**
     * Softness is painted as a radial gradient over a square built from the
     * larger side of the brush bounds.
     */
    public static int SOFTNESS_MAX_RADIAL = 2;

    /**
     * The parsed template that every createBrush and getOutline call mutates and paints; the
     * constructors guarantee it is non-null.
     */
    VisualMember brush;

    URL file;

    String name;

    boolean supportsSoftness;

    boolean supports3D;

    double spacing = -1;

    double baseSpacing = 0.015;

    /**
     * Initialised from the field default 0.015 before any constructor runs, so overriding
     * baseSpacing does not carry over here. For example, SquareBrush passes 0.05 and -1, which
     * gives baseSpacing 0.05 but base3DSpacing 0.015.
     */
    double base3DSpacing = baseSpacing;// same spacing for normal and 3D brushes

    float softness = 0;

    boolean current3D = false;

    /**
     * -1 matches none of the SOFTNESS_ constants, so no softness gradient is ever built unless a
     * valid type is passed.
     */
    int softnessType = -1;

    int width = 100;

    int height = 100;

    /**
     * Constructor for subclasses
     * 
     * @param file
     * @param name -
     *            final name for the brush
     * @param supportsSoftness
     * @param supports3D
     * @param softnessType
     */
    protected VisualBrushFactory(URL file, String name, boolean supportsSoftness, boolean supports3D, int softnessType) {
        // Passing -1 for both spacings keeps the field defaults, because only positive values
        // override them.
        this(file, name, supportsSoftness, supports3D, softnessType, -1, -1);
    }

    /**
     * Constructor for subclasses
     * 
     * @param file
     * @param name
     * @param supportsSoftness
     * @param supports3D
     * @param softnessType
     * @param baseSpacing
     *            > 0: overrides default.
     * @param base3DSpacing
     *            > 0: overrides default.
     */
    protected VisualBrushFactory(URL file, String name, boolean supportsSoftness, boolean supports3D, int softnessType,
            double baseSpacing, double base3DSpacing) {
        initUsingSaxParser(file, name, supportsSoftness, supports3D, softnessType, baseSpacing, base3DSpacing);
        // A null URL makes the loader return early without a brush, which this check turns into a
        // NullPointerException; parse failures surface instead as a wrapped RuntimeException.
        if (brush == null) {
            throw new NullPointerException();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "VisualBrush[ " + getName() + " ]";
    }

    /**
     * Stores the configuration and then parses the document at the URL into the brush field,
     * converting any failure into an unchecked exception.
     */
    private void initUsingSaxParser(URL file, String name, boolean supportsSoftness, boolean supports3D,
            int softnessType, double baseSpacing, double base3DSpacing) {
        this.file = file;
        this.name = name;
        this.supportsSoftness = supportsSoftness;
        this.supports3D = supports3D;
        this.softnessType = softnessType;
        // Zero or negative spacings are ignored, so callers use -1 to keep the default.
        if (baseSpacing > 0) {
            this.baseSpacing = baseSpacing;
        }
        if (base3DSpacing > 0) {
            this.base3DSpacing = base3DSpacing;
        }

        if (file == null) {
            return;
        }

        InputStream in = null;
        try {
            in = file.openStream();
            Map<String, URL> resources = null;
            XMLZipSaxReader reader = new XMLZipSaxReader(file, -1L, null,
                    DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
            reader.read();
            StaxDocumentReader docReader = reader.getDocumentReader();
            resources = reader.getResourceMap();

            DocumentNodeParseContext loadContext = new DocumentNodeParseContext(file.toURI().toString(), resources);
            
            String type = docReader.getDocumentType();
            VisualMember m = null;

            // Both checks run in turn, so if a type passes both, the member created by the second
            // replaces the converted canvas.
            if (type.equals("canvas")) {
                VisualCanvas vc = new VisualCanvas(docReader, null, loadContext,false,null,null);
                m=vc.convertToVisualMember(true);
            }
            if (VisualMember.supportsXMLType(type)){
                m=DocumentNodeFactory.createVisualMember(docReader,loadContext,null);
            }
            // Reached when the type was neither a canvas nor a type VisualMember supports.
            if (m==null){
                throw new RuntimeException("Unsupported object of type: \""+type+"\"");
            }
            brush = m;
            brush.setLocked(false);// unlock all children
        } catch (Throwable t) {// wrap any failure in a RuntimeException
            // The wrapper has no message of its own; the real failure is only available through
            // getCause().
            RuntimeException wrapped = new RuntimeException();
            wrapped.initCause(t);
            throw wrapped;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasSoftness() {
        return supportsSoftness;
    }

    /** {@inheritDoc} */
    @Override
    public boolean has3D() {
        return supports3D;
    }

    /** {@inheritDoc} */
    @Override
    public boolean get3D() {
        return current3D;
    }

    /** {@inheritDoc} */
    @Override
    public float getSoftness() {
        return softness;
    }

    /** {@inheritDoc} */
    @Override
    public void set3D(boolean b) {
        current3D = b;
    }

    /** {@inheritDoc} */
    @Override
    public void setSoftness(float softness) {
        this.softness = softness;
    }

    /** {@inheritDoc} */
    @Override
    public Shape getOutline(Dimension size) {
        // For a group, only the first child's outline is used, and the remaining children, such as
        // the parts shown only in 3D, are ignored.
        Shape s=null;
        if (brush instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) brush;
            // Invalidated before the child's outline is read, so the outline reflects the group's
            // current state.
            g.getRenderer().invalidate(g, null, false);
            VisualMember m = (VisualMember) g.getChildAt(0);
            Area a=new Area(m.getOutline(true));
            s=a;
        } else {
            GeneralPath dest = new GeneralPath();
            brush.getOutline(true,true,true,dest);
            s=dest;
        }
        
        Rectangle2D oldBounds=MiscAWT.getBounds(s,null,null);
        AffineTransform transform=RectangularTransform.create(oldBounds, new Rectangle2D.Double(0,0,size.width,size.height));
        // The outline is a GeneralPath or an Area depending on the branch above, and each is
        // transformed in place through its own type.
        if (s instanceof GeneralPath){
            ((GeneralPath)s).transform(transform);
        }else {
            ((Area)s).transform(transform);
        }
        return s;
    }

    /** {@inheritDoc} */
    @Override
    public Brush createBrush(Dimension size, Paint fill) {        
        // Stays the caller's paint unless a Color fill with positive softness is replaced by a
        // gradient below.
        Paint currentFill = fill;

        BufferedImage image = ImageUtilities.checkoutImage(size.width, size.height, 2);
        int w = image.getWidth();
        int h = image.getHeight();

        /**
         * hardcoding a small fallback in case we try to blur too small of a
         * brush.
         */
        float bsoftness = softness;
        // Images 6 pixels or smaller on a side get no softness gradient and are painted with the
        // plain fill.
        if (w <= 6 || h <= 6) {
            bsoftness = 0;
        }

        if (fill instanceof Color && bsoftness > 0) {
            Color begin = (Color) fill;
            // The gradient runs from the solid color through a partly transparent version (alpha
            // 100) to a fully transparent one.
            Color end = new Color(begin.getRed(), begin.getGreen(), begin.getBlue(), 100); 
            Color end2 = new Color(begin.getRed(), begin.getGreen(), begin.getBlue(), 0); 
            Color[] span ={ begin, begin, end, end2 };

            // With softness 0.3 this gives stop1 0.7 and stop2 0.3, so fractions is {0.7, 0.3,
            // 0.3}. With softness 1, stop1 becomes 0 and is clamped to 0.001.
            float stop1 = ((1f - (1f * bsoftness)));
            float stop2 = (1f * bsoftness);
            if (stop1 <= 0) {
                stop1 = .001f;
            }
            if (stop2 <= 0) {
                stop2 = .001f;
            }
            float[] fractions = { stop1, stop2, stop2 };
            if (softnessType == SOFTNESS_RADIAL) {
                currentFill = new RadialGradientPaintExt(brush.getBounds(), span, fractions);
            } else if (softnessType == SOFTNESS_DIAMOND) {
                currentFill = new DiamondGradientPaintExt(brush.getBounds(), span, fractions);
            } else if (softnessType == SOFTNESS_MAX_RADIAL) {
                Rectangle2D bounds = brush.getBounds();
                Rectangle2D nr = null;
                // Builds a square on the larger side, centred on the bounds along the shorter
                // axis. For bounds at (0,0) of size 40x100, side is 100 and nr is (-30,0,100,100).
                // A square brush takes the else branch with zero offset.
                double side = Math.max(bounds.getWidth(), bounds.getHeight());
                if (side > bounds.getWidth()) {
                    nr = new Rectangle2D.Double(bounds.getX() - (side / 2d) + (bounds.getWidth() / 2d), bounds.getY(),
                            side, side);
                } else {
                    nr = new Rectangle2D.Double(bounds.getX(), bounds.getY() - (side / 2d) + (bounds.getHeight() / 2d),
                            side, side);
                }
                currentFill = new RadialGradientPaintExt(nr, span, fractions);
            }
        }

        if (brush instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) brush;
            g.getRenderer().invalidate(g, null, false);

            if (g.getChildAt(0) instanceof Fillable) {
                // For brushes whose name contains these markers, a diamond gradient is dropped in
                // favour of its first color, which is the solid original fill.
                if ((brush.getName().indexOf("new3d") != -1 || brush.getName().indexOf("00vert3d") != -1)
                        && currentFill instanceof DiamondGradientPaintExt) {
                    currentFill = ((DiamondGradientPaintExt) currentFill).getColors()[0];
                }
                ((Fillable) g.getChildAt(0)).setFill(currentFill);
            }
            if (g.getChildAt(0) instanceof HasStroke) {
                ((HasStroke) g.getChildAt(0)).setStrokePaint(currentFill);
            }

            // apply the fill to each child of a nested first group
            if (g.getChildAt(0) instanceof VisualGroup) {                
                VisualGroup vg = (VisualGroup) g.getChildAt(0);
                int gc = vg.getChildCount();
                for (int k = 0; k < gc; k++) {
                    if (vg.getChildAt(k) instanceof Fillable) {                        
                        ((Fillable) vg.getChildAt(k)).setFill(currentFill);
                    }
                    if (vg.getChildAt(k) instanceof HasStroke) {
                        ((HasStroke) vg.getChildAt(k)).setStrokePaint(currentFill);
                    }
                }
            }
            // not first child - only appears visible in 3D mode
            int c = g.getChildCount();
            // Because visibility is written to the shared member, it follows whatever current3D
            // holds at the time of this call.
            for (int j = 1; j < c; j++) {
                ((VisualMember) g.getChildAt(j)).setVisible(current3D);
            }

        } else if (brush instanceof Fillable) {
            ((Fillable) brush).setFill(currentFill);
        } else if (brush instanceof HasStroke) {
            ((HasStroke) brush).setStrokePaint(currentFill);
        }

        Graphics2D g = image.createGraphics();
        g.setRenderingHints(VisualComponent.qualityHints);
        g.setPaint(fill);
        // With the Clear composite, this fill erases every pixel to fully transparent before the
        // brush is painted.
        g.setComposite(AlphaComposite.Clear);

        g.fillRect(0, 0, w, h);
        Color c = g.getColor();
        Composite comp = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0f));
        g.setPaint(fill);
        g.fillRect(0, 0, w, h);
        g.setComposite(comp);
        g.setColor(c);
        // Switches to ordinary source-over blending so the brush paints on top of the transparent
        // background.
        g.setComposite(AlphaComposite.SrcOver);

        // Images 3 pixels or smaller on a side are filled solid with the color restored above
        // instead of drawing the brush.
        if (w > 3 && h > 3) {
            Rectangle2D brushRect = brush.getBounds();
            double xratio = w / (double) brush.getWidth();
            double yratio = h / (double) brush.getHeight();
            // The smaller ratio keeps the aspect ratio. For a 50x50 image and a 200x100 brush,
            // xratio is 0.25 and yratio is 0.5, so ratio is 0.25; nr is then (0,12.5,50,25).
            double ratio = Math.min(xratio, yratio);
            // A non-positive ratio falls back to 1, which draws the brush unscaled.
            if (ratio <= 0) {
                ratio = 1;
            }
            double nw = brushRect.getWidth() * ratio;
            double nh = brushRect.getHeight() * ratio;
            double nx = (w - nw) * .5d;
            double ny = (h - nh) * .5d;
            //center into viewport
            Rectangle2D nr = new Rectangle2D.Double(nx, ny, nw, nh);
            
            AffineTransform t = AffineTransformUtils.createTransform(brushRect, nr);
            g.setTransform(t);
            brush.paint(g, false, true, false);
        } else {
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        return new ImageBrush(image);
    }

    /**
     * @return the base spacing of our dot stream.
     */
    @Override
    public double calculateSpacing() {
        // In 3D mode spacing ignores softness. Otherwise softness 0.5 with baseSpacing 0.05 gives
        // 0.05 + 0.025 = 0.075.
        if (has3D() && get3D()) {
            return base3DSpacing;
        }
        // bigger softness means bigger blur radius; dots are
        // spaced further apart
        return baseSpacing + (baseSpacing * softness);
    }
}
