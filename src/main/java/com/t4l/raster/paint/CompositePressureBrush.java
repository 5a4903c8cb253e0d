/*
 * Wraps another brush and paints each dot through it with an alpha composite set to the dot's
 * pressure, passing the key, size and dispose calls through to the inner brush.
 */
package com.t4l.raster.paint;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A class which wraps an inner brush and uses the pressure as the alpha of the composite it paints with.
 * 
 * 
 */
public class CompositePressureBrush extends Brush
{
    private static final long serialVersionUID = 1L;
    Brush innerBrush;

    public CompositePressureBrush(Brush innerBrush)
    {
        this.innerBrush = innerBrush;
    }
    public String getBrushKey()
    {
        // The "cp:" prefix keeps this key distinct from the inner brush's own key.
        return "cp:" + innerBrush.getBrushKey();
    }
    public Dimension getBrushSize()
    {
        return innerBrush.getBrushSize();
    }
    public Rectangle paintDot(Graphics2D g, DotLocation loc)
    {
        // Works on a copy of the Graphics so the composite change stays local to this dot; the
        // copy is disposed in finally even if painting throws.
        g = (Graphics2D)g.create();
        try
        {
            // In eraser mode, DST_OUT removes destination alpha scaled by pressure; otherwise
            // SRC_OVER blends using the pressure as extra alpha. AlphaComposite.getInstance
            // rejects alpha values outside 0 to 1.
            g.setComposite(AlphaComposite.getInstance(loc.isEraser() ? AlphaComposite.DST_OUT : AlphaComposite.SRC_OVER, loc.getPressure()));
            return innerBrush.paintDot(g, loc);
        }
        finally
        {
            g.dispose();
        }
    }
    public void dispose()
    {
        innerBrush.dispose();
    }
    @Override
    public String toString()
    {
        return "composite pressure brush:" + innerBrush;
    }
}
