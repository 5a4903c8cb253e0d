package com.welvovo.image.transition.app;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Another icon painted darker, for the rollover and pressed states of buttons: each pixel is
 * blended toward black by the given amount (0 leaves it unchanged, 1 makes it black), and its
 * transparency is kept.
 */
public class DarkenedIcon implements Icon {

    private final Icon icon;
    private final float amount;

    public DarkenedIcon(Icon icon, float amount) {
        this.icon = icon;
        // Color's float constructor rejects alpha outside 0-1, so amount is clamped.
        this.amount = Math.max(0f, Math.min(1f, amount));
    }

    public int getIconWidth() {
        return icon == null ? 0 : icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon == null ? 0 : icon.getIconHeight();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = getIconWidth(), h = getIconHeight();
        // A null icon reports size 0 and returns here before it is used. A zero-sized
        // BufferedImage would throw.
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = image.createGraphics();
        icon.paintIcon(c, ig, 0, 0);
        // darken only where the icon painted
        ig.setComposite(AlphaComposite.SrcAtop);
        // Black at alpha amount, under SrcAtop, keeps each pixel's alpha. Example: amount 0.25
        // turns red 200 into 150.
        ig.setColor(new Color(0f, 0f, 0f, amount));
        ig.fillRect(0, 0, w, h);
        ig.dispose();
        g.drawImage(image, x, y, null);
    }
}
