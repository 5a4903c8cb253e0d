/*
 * A color slider UI for touch input, whose thick thumb spans the slider's whole cross-axis. Both
 * constructors pass the colors and true up to AbstractColorSliderUI, then store the thumb width.
 * The track is inset by half the thumb along the slider's axis, and calculateThumbSize widens the
 * base class's thumb around its centre to that width. Painting draws a shadowed, bordered thumb
 * filled with the current value's color while focused, and a track filled by getTrackPaint with a
 * double outline.
 */
package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * ColorSliderUI that has larger and wider "thumbs" - there for touch interfaces
 * 
 */
public class TouchableColorSliderUI extends AbstractColorSliderUI {
    /**
     * The given width replaces the default of 20 because the constructor body runs after field
     * initializers.
     */
    public TouchableColorSliderUI(JSlider slider, Color color1, Color color2, int thumbWidth) {
        super(slider, color1, color2, true);
        this.thumbSize = thumbWidth;
    }

    public TouchableColorSliderUI(JSlider slider, float[] weights, Color[] colors, int thumbWidth) {
        super(slider, weights, colors, true);
        this.thumbSize = thumbWidth;
    }

    protected int thumbSize = 20;

    @Override
    public Dimension getMaximumSize(JComponent c) {
        // The cross-axis size is fixed at 30 px; anything that is not a vertical JSlider is sized
        // as horizontal.
        if (c instanceof JSlider && ((JSlider) c).getOrientation() == SwingConstants.VERTICAL) {
            return new Dimension(30, 2000);
        } else {
            return new Dimension(2000, 30);
        }
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        if (c instanceof JSlider && ((JSlider) c).getOrientation() == SwingConstants.VERTICAL) {
            return new Dimension(30, 2);
        } else {
            return new Dimension(2, 30);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        if (c instanceof JSlider && ((JSlider) c).getOrientation() == SwingConstants.VERTICAL) {
            return new Dimension(30, 60);
        } else {
            return new Dimension(60, 30);
        }
    }

    @Override
    protected void calculateTrackRect() {
        int w = slider.getWidth();
        int h = slider.getHeight();

        // Insets the track by half a thumb along the axis and by 7 px across it; a horizontal 200
        // x 30 slider with thumbSize 20 gets the track at x = 10, y = 7, size 180 x 16.
        if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            trackRect.x = thumbSize / 2;
            trackRect.width = w - thumbSize;
            trackRect.y = 7;
            trackRect.height = h - 2 * trackRect.y;
        } else {
            trackRect.y = thumbSize / 2;
            trackRect.height = h - thumbSize;
            trackRect.x = 7;
            trackRect.width = w - 2 * trackRect.x;
        }
    }

    @Override
    protected void calculateThumbSize() {
        // Setup the base class's thumbRect
        super.calculateThumbSize();

        // Make it large
        if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            // Keeps the base thumb's centre but resizes around it; base x = 95 with width 10 has
            // centre 100, which becomes x = 90 with width 20, spanning the full height.
            int center = thumbRect.x + thumbRect.width / 2;
            thumbRect.x = center - thumbSize / 2;
            thumbRect.width = thumbSize;

            thumbRect.y = 0;
            thumbRect.height = slider.getHeight();
        } else {
            int center = thumbRect.y + thumbRect.height / 2;
            thumbRect.y = center - thumbSize / 2;
            thumbRect.height = thumbSize;

            thumbRect.x = 0;
            thumbRect.width = slider.getWidth();
        }
    }

    /**
     * Left empty so no standard focus rectangle is drawn; focus is shown by the thumb fill in
     * paintThumb instead.
     */
    @Override
    public void paintFocus(Graphics g) {
        // Don't do default
    }

    @Override
    public void paintThumb(Graphics graphics) {

        // Draws on a copy so the antialiasing and stroke changes do not leak to the caller; the
        // copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The thumb spans the full cross-axis of the slider and sits at the thumb position along
        // the slider's orientation.
        boolean horizontal = slider.getOrientation() == SwingConstants.HORIZONTAL;
        int x = horizontal ? thumbRect.x : 0;
        int y = horizontal ? 0 : thumbRect.y;
        int w = horizontal ? thumbRect.width : slider.getWidth();
        int h = horizontal ? slider.getHeight() : thumbRect.height;
        RoundRectangle2D thumbBorder = new RoundRectangle2D.Float(x + 2, y + 2, w - 4,
                h - 4, 7, 7);
        // Two translucent strokes, 6 px and then 5 px wide, overlap to give a soft shadow around
        // the thumb.
        g.setColor(new Color(0, 0, 0, 20));
        g.setStroke(new BasicStroke(6));
        g.draw(thumbBorder);
        g.setStroke(new BasicStroke(5));
        g.draw(thumbBorder);

        thumbBorder = new RoundRectangle2D.Float(x + 1, y + 2, w - 2, h - 4, 3, 3);
        g.setColor(new Color(0x5F7DBB));
        g.setStroke(new BasicStroke(1));
        g.draw(thumbBorder);

        // Only while focused is the thumb interior filled with the color that getColor returns for
        // the current value.
        if (slider.hasFocus()) {
            g.setColor(getColor(slider, slider.getValue()));
            g.fillRect(x + 2, y + 3, w - 4, h - 6);

        }

        g.setColor(Color.white);
        g.setStroke(new BasicStroke(1));
        g.drawRect(x + 2, y + 3, w - 4, h - 6);

        g.dispose();

    }

    @Override
    public void paintTrack(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // Paints directly on the caller's Graphics, so the antialiasing hint is saved here and
        // restored at the end.
        Object antialiasHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Point2D start, end;
        if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
            // Insets the gradient ends by about half a thumb, e.g. (20 - 1) / 2 = 9 px, so the
            // ends of the color range fall at the thumb centre's extreme positions.
            start = new Point2D.Float(contentRect.x + (thumbRect.width - 1) / 2, contentRect.y);
            end = new Point2D.Float(contentRect.x + contentRect.width - (thumbRect.width - 1) / 2, contentRect.y);
        } else {
            start = new Point2D.Float(contentRect.x, contentRect.y + (thumbRect.height - 1) / 2);
            end = new Point2D.Float(contentRect.x, contentRect.y + contentRect.height - (thumbRect.height - 1) / 2);
        }
        Paint paint = getTrackPaint(start, end);
        g2.setPaint(paint);
        g2.fill(trackRect);
        g2.setColor(Color.white);
        // A white outline on the track edge, then a blue one drawn 1 px outside it.
        g2.drawRect(trackRect.x, trackRect.y, trackRect.width, trackRect.height);
        g2.setColor(new Color(0x6579B6));
        g2.drawRect(trackRect.x - 1, trackRect.y - 1, trackRect.width + 2, trackRect.height + 2);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);

    }
}
