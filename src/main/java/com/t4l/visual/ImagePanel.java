package com.t4l.visual;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class ImagePanel extends JPanel
{

    BufferedImage bi;

    /**
     * A null image throws NullPointerException before bi is assigned.
     */
    public ImagePanel(BufferedImage bi)
    {
        // default size for the panel.
        setPreferredSize(new Dimension(bi.getWidth(), bi.getHeight()));
        this.bi = bi;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // draw the image on the panel.
        g.drawImage(bi, 0, 0, null);
    }
}
