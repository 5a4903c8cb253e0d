/*
 * Paints another icon with a darkening or fading effect of strength alpha. The icon is either
 * fixed at construction or, when none is given, read from the button on every size or paint call,
 * so it follows the button's current icon. On Mac, or when the size is not positive, it paints the
 * icon and then paints it again through a DST_OUT composite. Otherwise it renders the icon into a
 * borrowed ARGB image, tints the image's visible pixels toward black and draws that image at x, y.
 */
package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;

public class ShadowIcon implements Icon {
    Icon orig;
    float alpha;
    AbstractButton button;
    final AlphaComposite shadow;
    
    public ShadowIcon(Icon orig, float alpha) {
        this.orig = orig;
        this.alpha = alpha;
        shadow  = AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha);
    }
    
    public ShadowIcon(AbstractButton b, float alpha) {
        this.button = b;
        this.alpha = alpha;
        shadow  = AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha);
    }
    
    
    public int getIconHeight() {
        Icon icon = orig;
        // Falls back to the button's current icon; with neither icon present, the size is 0.
        if (icon == null) icon = button.getIcon();
        if (icon == null) return 0;
        return icon.getIconHeight();
    }
    
    public int getIconWidth() {
        Icon icon = orig;
        if (icon == null) icon = button.getIcon();
        if (icon == null) return 0;
        return icon.getIconWidth();
    }
    
    
    
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon icon = orig;
        if (icon == null) icon = button.getIcon();
        if (icon == null) return;
        
        if (OSTricks.usingMac || getIconWidth() <= 0 || getIconHeight() <= 0) {
            icon.paintIcon(c, g, x,y);
            Graphics2D g2 = (Graphics2D)g;
            Composite old = g2.getComposite();
            g2.setComposite(shadow);
            icon.paintIcon(c, g2, x,y);
            g2.setComposite(old);
        } else {
            BufferedImage bi = ImageUtilities.checkoutImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g2 = bi.createGraphics();
            icon.paintIcon(c, g2, 0,0);
            // SRC_ATOP only changes pixels the icon covered, so transparent areas stay transparent
            // while opaque ones blend toward black by alpha.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));            
            g2.setColor(new Color(0,0,0));
            g2.fillRect(0,0,bi.getWidth(),bi.getHeight());
            g2.dispose();
            Graphics2D g22 = (Graphics2D)g;            
            g22.drawImage(bi, x, y, null);            
            g.drawImage(bi, x, y, null);
            ImageUtilities.checkinImage(bi);
        }
    }
}
