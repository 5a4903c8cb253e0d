/*
 * Normalizes a paint object before drawing. Colors and paint types already handled pass through
 * unchanged, and a plain TexturePaint is wrapped in a CachingTexturePaint. A GradientPaint becomes
 * a GradientPaintExt, and any other Paint is rasterized over the given bounds into a cached
 * texture. Objects that are not paints are returned as they are.
 */
package com.t4l.visual.graphics;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.IsTexturePaint;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Converts Paints that are not already supported into
 * CachingTexturePaints or GradientPaintExts.
 */

public class TexturePaintFilter implements VGFilter{

    public TexturePaintFilter() {
    }

    public Object filter( Object obj, Rectangle2D r ) {
	if( obj instanceof Color )
	{
	    return obj;
	}
	else if( obj instanceof AngularGradientPaint )
	{
	    return obj;
	}
	else if( obj instanceof CircularGradientPaintExt )
	{
		    return obj;
	}
	else if( obj instanceof GradientPaintExt )
	{
		    return obj;
	}
	else if( obj instanceof RadialGradientPaintExt )
	{
		    return obj;
	}
	else if( obj instanceof IsTexturePaint )
	{
		    return obj;
	}
	else if( obj instanceof TexturePaint )
	{
	    // Reached only after the IsTexturePaint check, so a TexturePaint that also implements
	    // IsTexturePaint is returned unwrapped.
	    return new CachingTexturePaint( (TexturePaint)obj );
	}
	else if( obj instanceof GradientPaint )
	{
	    final GradientPaint p = (GradientPaint)obj;
	    // Keeps both end points, both colors and the cyclic flag, passing the single fraction 1.0
	    // alongside the two colors.
	    return new GradientPaintExt( p.getPoint1(), p.getPoint2(),
                        new float[]{ 1.0f },
                        new Color[]{ p.getColor1(), p.getColor2() },
                        p.isCyclic() );
	}
	else if( obj instanceof Paint )
	{
	// Rasterize and convert to a texture with the correct size.

	    final int x1 = (int)r.getX();
	    // Bounds are widened to whole pixels by truncating the far edge after adding one: x=2.5
	    // with width 3 gives x1=2 and x2=(int)6.5=6, so the image is 4 pixels wide.
	    final int x2 = (int)( r.getX() + r.getWidth() + 1.0 );
	    final int y1 = (int)r.getY();
	    final int y2 = (int)( r.getY() + r.getHeight() + 1.0 );

	    final Rectangle r2 = new Rectangle( x1, y1, x2-x1, y2-y1 );
	    final Paint p = (Paint)obj;
	    final BufferedImage bi;
	    // Opaque paints get an RGB image with no alpha channel; all others keep alpha.
	    if( p.getTransparency() == Transparency.OPAQUE )
	    {
		bi = new BufferedImage( r2.width, r2.height,
                    BufferedImage.TYPE_INT_RGB );
	    }
	    else
	    {
		bi = new BufferedImage( r2.width, r2.height,
                    BufferedImage.TYPE_INT_ARGB );
	    }

	    final Graphics2D g = bi.createGraphics();
	    // Shifting by the rectangle origin makes image pixel (0,0) hold user point (x1,y1), so the
	    // paint is sampled where it will be drawn.
	    g.translate( -r2.x, -r2.y );
	    g.setPaint( p );
	    g.fillRect( r2.x, r2.y, r2.width, r2.height );
	    g.dispose();
	    return new CachingTexturePaint( bi, r2 );
	}
	return obj;
    }
}
