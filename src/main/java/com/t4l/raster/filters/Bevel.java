/*
 * Embosses the image. It derives an elevation map from a blurred white silhouette of the image,
 * lights that surface with one directional white light, and draws the lit result back over the
 * source. amount sets the blur radius and height sets the elevation scale, both as fractions of 50
 * pixels. angle turns the light, and quality is the scale at which the blur is computed.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.DirectionalLight;
import com.sun.glf.goodies.ElevationMap;
import com.sun.glf.goodies.LightOp;
import com.sun.glf.goodies.LitSurface;
import com.sun.glf.goodies.LitSurfaceType;
import com.t4l.awt.SourceInComposite;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BevelEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Bevel extends SourceFilter {

    public static float DEFAULT_AMOUNT = .5f;
    public static float DEFAULT_HEIGHT = .5f;
    public static float DEFAULT_ANGLE  = 2f;
    public static float DEFAULT_QUALITY  = .5f;

    /**
     * amount×50 gives the blur radius in pixels and height×50 the elevation scale; both are
     * truncated, so values under 0.02 give 0.
     */
    float amount;
    float height;
    float angle;
    
    /**
     * Fraction by which scaledBlur shrinks the padded image before blurring, so fewer pixels are
     * blurred.
     */
    float quality;

    transient BevelEditor editor;

    public Bevel() {
        this(DEFAULT_AMOUNT, DEFAULT_HEIGHT, DEFAULT_ANGLE, DEFAULT_QUALITY);
    }

    public Bevel(float amount, float height, float angle, float quality) {
        this.amount = amount;
        this.height = height;
        this.angle = angle;
        this.quality = quality;
    }

    public String getName() {
        return "fxBevel";
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public boolean previewFilter(BufferedImage bi, BufferedImage preview,
        Rectangle2D rect, double maginification) {
        synchronized (syncLock) {
            // The fields are changed in place so filter picks them up, then restored. Holding
            // syncLock keeps other code that takes the same lock from seeing the scaled values.
            // Only preview is filtered; bi and rect are unused.
            float lamount = amount;
            float lheight = height;

            amount = (float)(amount * maginification);
            height = (float)(height * maginification);

            filter(preview);
            amount = lamount;
            height = lheight;
        }
        return true;
    }

    public void filterSource(BufferedImage bi) {
        // With the defaults, blurRadius is 25, heightScale is 25 and the light angle is 2 − 1.5π ≈
        // −2.712 radians.
        int blurRadius = (int)(amount * 50f);
        int heightScale = (int)(height * 50f);
        double lightangle = (angle - ((3f / 2f) * Math.PI));
        double lightIntensity = 1.66;
        // Light direction vector: x and y follow the angle, and z is fixed at 1.
        double L[] = { Math.cos(lightangle), Math.sin(lightangle), 1 };
        DirectionalLight dl = new DirectionalLight(L, lightIntensity, Color.white);
        ElevationMap map = eMap(bi, blurRadius, true, heightScale, quality);
        LitSurfaceType	surface = LitSurfaceType.NORMAL;
        LitSurface litSurface = new LitSurface(0, surface, map);
        litSurface.addLight(dl);
        LightOp lightOp = new LightOp(litSurface);
        BufferedImage	destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        destImage = lightOp.filter(bi, destImage);
        // The lit image is drawn over bi with the default composite, then the pooled image is
        // checked back in.
        Graphics2D g = bi.createGraphics();
        g.drawImage(destImage, 0, 0, null);
        g.dispose();
        ImageUtilities.checkinImage(destImage);
    }

    private ElevationMap eMap(BufferedImage source, 
                              int blurRadius, 
                              boolean whiteIsHigh, 
                              int heightScale, 
                              float quality) {
        // Copy of the source recoloured by SourceInComposite with white; it is the silhouette
        // drawn twice below.
        BufferedImage bi = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), 
            BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(source, 0, 0, null);
        g2.dispose();
        SourceInComposite.compose(bi, Color.white);

        // Pads by blurRadius on every side so the blur can spread past the image edges. Example:
        // 100×80 with radius 25 gives 150×130.
        int boundswidth = bi.getWidth() + (2 * blurRadius);
        int boundsheight = bi.getHeight() + (2 * blurRadius);
        BufferedImage graphic = ImageUtilities.checkoutImage(boundswidth, boundsheight, 
            BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2d = graphic.createGraphics();
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Black background with the silhouette on top; once blurred, it ramps from black outside
        // to white inside.
        g2d.setPaint(Color.black);
        g2d.fillRect(0, 0, boundswidth, boundsheight);
        g2d.drawImage(bi, blurRadius, blurRadius, null);
        g2d.dispose();
        BufferedImage texture =
            scaledBlur(graphic, blurRadius, quality);

        // Redraws the silhouette on a cleared canvas. SrcIn keeps the blurred texture only where
        // the silhouette is opaque, and DstOver fills black behind it.
        g2d = graphic.createGraphics();
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, boundswidth, boundsheight);
        g2d.setPaint(Color.white);
        g2d.setComposite(AlphaComposite.SrcOver);
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.drawImage(bi, blurRadius, blurRadius, null);
        g2d.setTransform(new AffineTransform());
        g2d.setComposite(AlphaComposite.SrcIn);
        g2d.drawImage(texture, 0, 0, null);
        g2d.setComposite(AlphaComposite.DstOver);
        g2d.setPaint(Color.black);
        g2d.fillRect(0, 0, boundswidth, boundsheight);
        g2d.dispose();
        // Crops the padding away, returning to the source's size.
        graphic = graphic.getSubimage(blurRadius, blurRadius, boundswidth - (2 * blurRadius),
            boundsheight - (2 * blurRadius));

        ElevationMap map = new ElevationMap(graphic, whiteIsHigh, heightScale);
        ImageUtilities.checkinImage(bi);
        ImageUtilities.checkinImage(texture);

        return map;
    }

    private BufferedImage scaledBlur(BufferedImage source, int blurRadius, float scale) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Example: 150×130 with radius 25 at quality 0.5 shrinks to 75×65 with radius 12, is
        // blurred with Blur(12/47 ≈ 0.255), then stretched back to 150×130. The radius never drops
        // below 3, so Blur gets at least 3/47 ≈ 0.064.
        int swidth = (int)(width * scale);
        int sheight = (int)(height * scale);
        int sblurRadius = (int)(blurRadius * scale);
        if (sblurRadius < 3) sblurRadius = 3;

        BufferedImage scaled = ImageUtilities.checkoutImage(swidth, sheight, 
            BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = scaled.createGraphics();
        g2.drawImage(source, 0, 0, swidth, sheight, null);
        g2.dispose();
        Blur b = new Blur((sblurRadius / 47f));
        b.filter(scaled);
        BufferedImage resized = ImageUtilities.checkoutImage(width, height,
                                                             BufferedImage.TYPE_INT_ARGB);
        g2 = resized.createGraphics();
        g2.drawImage(scaled, 0, 0, width, height, 0, 0, swidth, sheight, null);
        g2.dispose();
        ImageUtilities.checkinImage(scaled);
        return resized;
    }

    public Object clone() {
        // Copies the four settings only; the editor is not carried over.
        return new Bevel(amount, height, angle, quality);
    }

    public ImageFilterEditor getEditor() {
        // Created lazily once, then reused.
        if (editor == null) {
            editor = new BevelEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        // A BevelEditor is adopted and bound to this filter; anything else, null included, is
        // replaced by a new BevelEditor.
        if (editor instanceof BevelEditor) {
            this.editor = (BevelEditor)editor;
            editor.setImageFilter(this);
        }
        else {
            this.editor = new BevelEditor(this);
        }
    }

    public String toString() {
        // quality is left out of the text.
        return "Bevel amount:" + amount + 
                       " height=" + height + " angle=" + angle;
    }
}
