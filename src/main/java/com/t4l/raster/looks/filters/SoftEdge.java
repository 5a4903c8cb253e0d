/*
 * Softens a rendered look's edges by fading alpha near transparent areas, keeping the image size
 * unchanged, so both bounds methods leave the info untouched. apply builds a blurred mask of where
 * the source is transparent and erases it from a copy of the source.
 */
package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class SoftEdge {
    
    public int blurX = 5;
    public int blurY = 5;
    
    public SoftEdge() {}
    
    public SoftEdge(int blurX, int blurY) {
        this.blurX = blurX;
        this.blurY = blurY;
    }
    
    public void applyBounds(LookRenderingInfo info) {
        return;
    }

    public void applyInverseBounds(LookRenderingInfo info) {
        return;
    }
    
    public void apply(LookRendering rendering) {
        BufferedImage srcImage = rendering.getImage(true);
        int w = srcImage.getWidth();
        int h = srcImage.getHeight();
        BufferedImage dstImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        // Padded by the blur size on each side so that the area past the image edge counts as
        // transparent and its edges fade too.
        BufferedImage scratch  = ImageUtilities.checkoutImage(w + blurX * 2, h + blurY * 2, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = scratch.createGraphics();
        
        // Build an inverted alpha mask of the source, padded by the blur size,
        // then blur it and cut it out of the source repeatedly.
        g2.setColor(Color.black);
        g2.fillRect(0, 0, w + blurX * 2, h + blurY * 2);
        // DstOut leaves the black fill's alpha at 1 minus the source alpha, so the mask is opaque
        // outside the shape and in the padding.
        g2.setComposite(AlphaComposite.DstOut);
        g2.drawImage(srcImage, blurX, blurY, null);
        g2.dispose();
        scratch = FastBlur.alphaBlur(scratch, scratch, blurX, blurY, 0, 0, 0);

        g2 = dstImage.createGraphics();
        g2.drawImage(srcImage, 0, 0, null);
        g2.setComposite(AlphaComposite.DstOut);
        // The negative offset lines the padded mask up with the unpadded source; each DstOut pass
        // multiplies the remaining alpha by 1 minus the mask alpha, so with five passes a mask
        // alpha of 0.5 leaves about 3% and 0 leaves the pixel unchanged.
        g2.drawImage(scratch, -blurX, -blurY, null);
        g2.setComposite(AlphaComposite.DstOut);
        g2.drawImage(scratch, -blurX, -blurY, null);
        g2.setComposite(AlphaComposite.DstOut);
        g2.drawImage(scratch, -blurX, -blurY, null);
        g2.setComposite(AlphaComposite.DstOut);
        g2.drawImage(scratch, -blurX, -blurY, null);
        g2.setComposite(AlphaComposite.DstOut);
        g2.drawImage(scratch, -blurX, -blurY, null);
        g2.dispose();

        // Only the scratch buffer is checked back in; dstImage becomes the rendering's image.
        ImageUtilities.checkinImage(scratch);
        rendering.setImage(dstImage, true);        
    }

}
