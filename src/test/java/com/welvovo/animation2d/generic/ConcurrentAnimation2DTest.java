package com.welvovo.animation2d.generic;

import static org.junit.Assert.assertEquals;

import com.welvovo.animation2d.Animation2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ConcurrentAnimation2DTest {

    private static BufferedImage filled(Color c) {
        BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 40, 20);
        g.dispose();
        return bi;
    }

    private static BufferedImage paint(Animation2D a, BufferedImage[] images, float time) {
        BufferedImage frame = filled(Color.white);
        Graphics2D g = frame.createGraphics();
        a.paint(g, images, new Dimension(40, 20), time);
        g.dispose();
        return frame;
    }

    /** Children that don't share images each draw from their own block of input images. */
    @Test
    public void separateChildrenDrawTheirOwnImages() {
        Animation2D left = new StaticImageAnimation2D(new Rectangle2D.Double(0, 0, 0.5, 1));
        Animation2D right = new StaticImageAnimation2D(new Rectangle2D.Double(0.5, 0, 0.5, 1));
        ConcurrentAnimation2D both = new ConcurrentAnimation2D(new Animation2D[] {left, right}, false);
        BufferedImage frame = paint(both, new BufferedImage[] {filled(Color.red), filled(Color.blue)}, 0);
        assertEquals(2, both.getInputImageCount());
        assertEquals(Color.red.getRGB(), frame.getRGB(5, 10));
        assertEquals(Color.blue.getRGB(), frame.getRGB(35, 10));
    }

    /** A fade-out a quarter of the way through draws its image at three quarters opacity. */
    @Test
    public void fadeOutScalesOpacity() {
        Animation2D fade = new FadeAnimation2D(new StaticImageAnimation2D(), true);
        BufferedImage frame = paint(fade, new BufferedImage[] {filled(Color.black)}, 0.25f);
        // black at 0.75 over white leaves a quarter of the white
        assertEquals(64, frame.getRGB(20, 10) & 0xff, 2);
    }
}
