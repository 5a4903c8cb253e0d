/*
 * Paints a canvas together with all of its children except name text boxes, and passes size and
 * cache calls straight to that canvas.
 */
package com.t4l.visual;

import com.t4l.awt.Cacheable;
import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class HiddenNamePaintable implements Paintable, Cacheable
{
    VisualCanvas canvas;

    public HiddenNamePaintable(VisualCanvas vc)
    {
        canvas = vc;
    }

    public VisualCanvas getCanvas()
    {
        return canvas;
    }

    public void paint(Graphics graphics, boolean topLeft)
    {
        Graphics2D g = (Graphics2D) graphics;
        paintCanvas(g, canvas);
    }

    /**
     * The canvas is painted first and its children follow in index order, so later children draw
     * over earlier ones; only children that VisualTextBox.isNameTextBox accepts are skipped.
     */
    public static void paintCanvas(Graphics2D g, VisualCanvas canvas)
    {
        canvas.paint(g, false, false);
        for (int i = 0; i < canvas.getChildCount(); i++)
        {
            VisualMember m = (VisualMember) canvas.getChildAt(i);
            if (VisualTextBox.isNameTextBox(m)) continue;
            m.paint(g, false);
        }
    }

    @Override
    public int getWidth()
    {
        return canvas.getWidth();
    }

    @Override
    public int getHeight()
    {
        return canvas.getHeight();
    }

    /**
     * Caching acts on the shared canvas itself, so it changes the cache state seen by every other
     * holder of that canvas.
     */
    @Override
    public void cache() {
        canvas.cache();
    }

    @Override
    public void uncache() {
        canvas.uncache();
    }

    @Override
    public CacheState getCacheState() {
        return canvas.getCacheState();
    }
}
