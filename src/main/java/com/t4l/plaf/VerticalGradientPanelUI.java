/*
 * Fills a panel with a vertical gradient that runs from its top to its bottom and repeats
 * unchanged across its width. paint builds the Paint lazily and caches it with the height it was
 * built for, rebuilding it only when the panel's height changes. A roaming preference picks which
 * of two ways the Paint is built, falling back to false when no roaming preferences exist.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

public class VerticalGradientPanelUI extends PanelUI {

    Color[] colors;

    /**
     * Lengths of the bands between adjacent colours, one fewer than colors; they need not sum to
     * 1, since the LinearGradientPaint path divides them by their total.
     */
    float[] intervals;
    transient Paint gradient;
    /**
     * Height the cached gradient was built for; -1 forces a build on the first paint.
     */
    transient int gradientHeight = -1;

    public VerticalGradientPanelUI(Color color1, Color color2) {
        this(new Color[] {color1, color2}, new float[] {1f});
    }

    public VerticalGradientPanelUI(Color color1, Color color2, Color color3) {
        this(new Color[] {color1, color2, color3}, new float[] {.5f, .5f});
    }

    public VerticalGradientPanelUI(Color[] colors, float[] intervals) {
        this.colors = colors;
        this.intervals = intervals;
    }

    @Override
    public void paint(Graphics graphics, JComponent c) {
        Graphics2D g = (Graphics2D) graphics;
        int width = c.getWidth();
        int height = c.getHeight();

        if (gradient == null || gradientHeight != height) {

            // by default, use the alt model only on 10.7
            boolean defaultAltModelChoice = OSTricks.getOS().equals(OSTricks.OperatingSystem.MAC_10_7);
            boolean altModel = PreferenceManager.roaming == null
                    ? false
                    : PreferenceManager.roaming.getBoolean("VerticalGradientPaint.altModel", defaultAltModelChoice);

            if (altModel) {

                // convert the intervals into cumulative fractions normalized to [0, 1]
                float[] myIntervals = new float[intervals.length + 1];
                // For intervals {1, 3} the running sums are {0, 1, 4}, and dividing by 4 gives
                // stops {0, 0.25, 1}; LinearGradientPaint needs strictly increasing stops, so
                // every interval must be positive here.
                float total = 0.0f;
                myIntervals[0] = 0.0f;
                for (int myIndex = 1; myIndex < myIntervals.length; myIndex++) {
                    total += intervals[myIndex - 1];
                    myIntervals[myIndex] = total;
                }
                for (int myIndex = 0; myIndex < myIntervals.length; myIndex++) {
                    myIntervals[myIndex] = myIntervals[myIndex] / total;
                }
                gradient = new LinearGradientPaint(0, 0, 0, height, myIntervals, colors);
            } else {

                // render the gradient once into a 1-pixel-wide texture
                Paint myGradient = new GradientPaintExt(0, 0, 0, height, intervals, colors);
                // Rendering once into a 1-pixel column and tiling it as a texture fills any width
                // from the same image.
                BufferedImage texGradient = new BufferedImage(1, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = texGradient.createGraphics();
                g2d.setPaint(myGradient);
                g2d.fillRect(0, 0, 1, height);
                g2d.dispose();
                gradient = new TexturePaint(texGradient, new Rectangle(0, 0, 1, height));
            }
            gradientHeight = height;
        }
        g.setPaint(gradient);
        g.fillRect(0, 0, width, height);
    }

}
