/*
 * Font metrics taken from a fixed FontRenderContext. Ascent and leading come from the line metrics
 * of a sample string, rounded to the nearest integer. Character widths come from the logical
 * bounds of a glyph vector built for just the requested characters.
 */
package com.t4l.visual.graphics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

class VGFontMetrics extends FontMetrics{


    public VGFontMetrics( Font f, FontRenderContext frc )
    {
        super( f );
        font = f;
        lm= f.getLineMetrics( "sample", frc ); //THIS IS NEEDED FOR ASCENT, NOT FOR CHAR WIDTH
        this.frc =  frc;
    }

    @Override
    public int getAscent(){
        // Adding 0.5 before truncating rounds to nearest, so 11.6 gives 12 and 11.4 gives 11.
        return (int)(lm.getAscent()+0.5f);
    }
    @Override
    public int getLeading(){
        return (int)(lm.getLeading()+0.5f);
    }
    public int getMaxLeading(){
        return getLeading();
    }

    @Override
    public int charWidth( char ch )
    {
        return charsWidth( new char[]{ ch }, 0, 1 );
    }

    @Override
    public int charsWidth( char c[], int off, int len )
    {
        // Width is taken from the logical bounds of a glyph vector.
        final char[] c2 = new char[ len ];
        // Copies only the requested slice so the glyph vector covers exactly len characters; off
        // and len must lie within c, or arraycopy throws.
        System.arraycopy( c, off, c2, 0, len );

        final GlyphVector gv = font.createGlyphVector( frc, c2 );
        final Rectangle2D r = gv.getLogicalBounds();
        final double width = r.getWidth() + 0.5;

        return (int)width;
    }
    Font font;
    LineMetrics lm;
    FontRenderContext frc;

}
