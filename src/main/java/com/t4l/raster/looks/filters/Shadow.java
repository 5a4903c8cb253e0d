/*
 * Adds a blurred, tinted shadow to a rendered look. A drop shadow is offset by a polar offset, and
 * a perspective shadow is squashed into a strip along the bottom edge. apply redraws the
 * rendering's image onto a larger canvas and shifts its corners and image bounds. applyBounds
 * makes the same size, corner and bounds changes on a LookRenderingInfo, so each pair of methods
 * must stay in step. The type string picks the branch with equals, and a value matching neither
 * constant leaves everything unchanged.
 */
package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Shadow {
    
    public static final String TYPE_PERSPECTIVE = "perspective";
    public static final String TYPE_DROP        = "drop";

    /**
     * Serves both as the padding added on each side of the canvas and as both blur extents passed
     * to FastBlur.
     */
    public int    amount  = 5;
    /**
     * In radians, since it goes through Math.cos and Math.sin; with y growing downward in AWT, 1.4
     * puts the drop shadow mostly below the source.
     */
    public double angle   = 1.4;
    public double offset  = 10;
    /**
     * Cast to float for AlphaComposite.getInstance, which throws IllegalArgumentException outside
     * 0 to 1.
     */
    public double opacity = 0.8;
    public Color  color   = Color.black; 

    private String type  = "drop";
    
    public Shadow() {}
    
    public Shadow(String type, int amount, double angle, double offset, double opacity, Color color) {
        // Rejecting null here keeps the type.equals calls in the dispatch methods from throwing
        // later; color is not checked and is first read during apply.
        if (type == null) throw new NullPointerException();
        
        this.amount  = amount;
        this.angle   = angle;
        this.offset  = offset;
        this.opacity = opacity;
        this.color   = color;        
        this.type    = type;        
    }

    public void applyBounds(LookRenderingInfo info) {
        // The constants differ, so at most one branch runs.
        if (type.equals(TYPE_DROP))        applyDropShadowBounds(info);
        if (type.equals(TYPE_PERSPECTIVE)) applyPerspectiveShadowBounds(info);
    }
    
    public void applyInverseBounds(LookRenderingInfo info) {
        if (type.equals(TYPE_DROP))        applyInverseDropShadowBounds(info);
        if (type.equals(TYPE_PERSPECTIVE)) applyInversePerspectiveShadowBounds(info);
    }

    public void apply(LookRendering rendering, boolean overlayOriginalGraphic) {
        if (type.equals(TYPE_DROP))        applyDropShadow(rendering, overlayOriginalGraphic);
        if (type.equals(TYPE_PERSPECTIVE)) applyPerspectiveShadow(rendering, overlayOriginalGraphic);
    }
    
    private void applyPerspectiveShadowBounds(LookRenderingInfo info) {
        // Matches applyPerspectiveShadow: the canvas grows by amount on each side, and the
        // original is drawn amount pixels to the right.
        int w = info.getWidth() + (amount * 2);
        int h = info.getHeight() + (amount * 2);
        info.setSize(w, h);
        info.translateCorners(amount, 0.0);
        Rectangle2D bounds = info.getImageBounds();
        info.setImageBounds(bounds.getX() - amount, bounds.getY(), w, h);
    }

    /**
     * Reverses applyPerspectiveShadowBounds step by step: shrinks by 2*amount, moves corners back
     * and shifts the image bounds right by amount.
     */
    public void applyInversePerspectiveShadowBounds(LookRenderingInfo info) {
        int w = info.getWidth() - (amount * 2);
        int h = info.getHeight() - (amount * 2);
        info.setSize(w, h);
        info.translateCorners(-amount, 0.0);
        Rectangle2D bounds = info.getImageBounds();
        info.setImageBounds(bounds.getX() + amount, bounds.getY(), w, h);
    }
    
    private void applyPerspectiveShadow(LookRendering rendering, boolean overlayOriginalGraphic) {
        // Apply shadow
        BufferedImage srcImage = rendering.getImage(true);
        int w = srcImage.getWidth()  + (amount * 2);
        int h = srcImage.getHeight() + (amount * 2);

        BufferedImage dstImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = dstImage.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);        
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)opacity));
        // Squeezes the whole source into a strip 2*amount tall, starting amount rows above the
        // source's bottom; e.g. a 100x50 source with amount 5 gives a 110x60 canvas, and the strip
        // spans x 5..100, y 45..55.
        g2.drawImage(srcImage, 
                amount, srcImage.getHeight() - amount, srcImage.getWidth(), h - amount, 
                0, 0, srcImage.getWidth(), srcImage.getHeight(), null
        );
        g2.dispose();
        
        // Blurs the strip using amount for both blur arguments and passes the shadow color's RGB;
        // alpha was already scaled by opacity above.
        dstImage = FastBlur.alphaBlur(dstImage, dstImage, amount, amount, color.getRed(), color.getGreen(), color.getBlue());

        if (overlayOriginalGraphic) {
            g2 = dstImage.createGraphics();
            g2.setRenderingHints(ImageUtilities.qualityHints);
            // The original goes on top at (amount, 0), so its bottom amount rows cover the upper
            // part of the shadow strip.
            g2.drawImage(srcImage, amount, 0, null);
            g2.dispose();
        }

        rendering.setImage(dstImage, true);
        // The content moved right by amount, so the corners follow it, and the image bounds'
        // origin moves left by the same amount.
        rendering.translateCorners(amount, 0.0);
        
        Rectangle2D bounds = rendering.getImageBounds();
        rendering.setImageBounds(bounds.getX() - amount, bounds.getY(), w, h);
    }

    private void applyDropShadowBounds(LookRenderingInfo info) {
        // Apply shadow
        int srcWidth  = info.getWidth();
        int srcHeight = info.getHeight(); 
        
        // For example, offset 10 and angle 1.4 give shadowDX ≈ 1.70 and shadowDY ≈ 9.85.
        double shadowDX = offset * Math.cos(angle);
        double shadowDY = offset * Math.sin(angle);

        // The shadow is the source grown by amount on each side, for the blur spread, then offset
        // by (shadowDX, shadowDY).
        Rectangle2D shadowBounds = new Rectangle2D.Double(
                0 - amount + shadowDX, 
                0 - amount + shadowDY, 
                srcWidth  + 2 * amount,
                srcHeight + 2 * amount
        );
        Rectangle dstBounds = new Rectangle(0, 0, srcWidth, srcHeight);
        // The union with the source rectangle is rounded outward to whole pixels: with a 100x50
        // source, amount 5 and the offsets above, the shadow spans (-3.30, 4.85) to (106.70,
        // 64.85), giving dstBounds (-4, 0, 111, 65).
        dstBounds.add(shadowBounds);
        
        info.setSize(dstBounds.width, dstBounds.height);
        // dstBounds.x and y are never positive, so the corners shift right/down by the amount the
        // canvas grew to the left/top, 4 and 0 in the example.
        info.translateCorners((int)-dstBounds.getX(), (int)-dstBounds.getY());

        Rectangle2D imageBounds = info.getImageBounds();
        info.setImageBounds(
                imageBounds.getX() + dstBounds.getX(), imageBounds.getY() + dstBounds.getY(), 
                dstBounds.getWidth(), dstBounds.getHeight()
        );        
    }

    private void applyInverseDropShadowBounds(LookRenderingInfo info) {
    }
    
    /**
     * Must produce the same canvas size and offsets as applyDropShadowBounds, or info computed
     * ahead of time would not match the pixels.
     */
    private void applyDropShadow(LookRendering rendering, boolean overlayOriginalGraphic) {
        // Apply shadow
        BufferedImage srcImage = rendering.getImage(true);
        int srcWidth  = rendering.getWidth();
        int srcHeight = rendering.getHeight(); 
        
        double shadowDX = offset * Math.cos(angle);
        double shadowDY = offset * Math.sin(angle);

        Rectangle2D shadowBounds = new Rectangle2D.Double(
                0 - amount + shadowDX, 
                0 - amount + shadowDY, 
                srcWidth  + 2 * amount,
                srcHeight + 2 * amount
        );
        Rectangle dstBounds = new Rectangle(0, 0, srcWidth, srcHeight);
        dstBounds.add(shadowBounds);
        
        BufferedImage dstImage = ImageUtilities.checkoutImage(dstBounds.width, dstBounds.height, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = dstImage.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);

        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)opacity));
        // The shadow position is truncated to int; in the example (-3.30 + 4 + 5, 4.85 + 5) lands
        // at (5, 9).
        g2.drawImage(
                srcImage, 
                (int)(shadowBounds.getX() - dstBounds.getX() + amount),
                (int)(shadowBounds.getY() - dstBounds.getY() + amount), null
        );
        // SRC_IN keeps the alpha just drawn but replaces every colour with gray, turning the
        // shadow into a flat silhouette before blurring.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1));
        g2.setColor(Color.gray);
        g2.fillRect(0, 0, dstImage.getWidth(), dstImage.getHeight());
        g2.dispose();

        dstImage = FastBlur.alphaBlur(dstImage, dstImage, amount, amount, color.getRed(), color.getGreen(), color.getBlue());
        
        if (overlayOriginalGraphic) {
            g2 = dstImage.createGraphics();
            g2.setRenderingHints(ImageUtilities.qualityHints);                
            // The original is drawn at the negated canvas origin, (4, 0) in the example, so the
            // shadow stays offset beneath it.
            g2.drawImage(srcImage, (int)-dstBounds.getX(), (int)-dstBounds.getY(), null);
            g2.dispose();
        }
        
        // The same corner shift and bounds change as applyDropShadowBounds, applied to the
        // rendering itself.
        rendering.setImage(dstImage, true);
        rendering.translateCorners((int)-dstBounds.getX(), (int)-dstBounds.getY());
        
        Rectangle2D imageBounds = rendering.getImageBounds();
        rendering.setImageBounds(
                imageBounds.getX() + dstBounds.getX(), imageBounds.getY() + dstBounds.getY(), 
                dstBounds.getWidth(), dstBounds.getHeight()
        );
    }    
    
}
