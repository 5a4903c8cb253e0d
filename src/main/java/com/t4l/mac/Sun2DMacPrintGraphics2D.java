/*
 * Picks a Graphics2D wrapper for printing by operating system and renderer. On a Mac that is not
 * using the Quartz renderer, contexts are wrapped in this subclass; its copies stay wrapped, and
 * it draws glyph vectors as filled outlines.
 */
package com.t4l.mac;

import com.t4l.OSTricks;
import com.t4l.graphics.OptimizedGraphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;

public class Sun2DMacPrintGraphics2D extends OptimizedGraphics2D {
    
	/**
	 * Three outcomes: an OptimizedGraphics2D on a Mac under Quartz, this subclass on a Mac
	 * otherwise, and an unwrapped copy of g elsewhere.
	 */
	public static Graphics2D create( Graphics2D g ) {
		if ( OSTricks.usingMac ) {
			if ( OSTricks.usingQuartzRenderer ) {
				return new OptimizedGraphics2D( g );
			} else {
				return new Sun2DMacPrintGraphics2D( g );
			}
		} else {
	        return (Graphics2D) g.create();
		}
	}
	
    public Sun2DMacPrintGraphics2D( Graphics2D proxy ) {
        super( proxy );
    }

    /**
     * Copies of the inherited context are wrapped again so text drawn on them still takes the
     * outline path; a copy that is not a Graphics2D is returned as is.
     */
    public Graphics create() {
        Graphics g = this.g.create();
        if ( g instanceof Graphics2D ) {
            Sun2DMacPrintGraphics2D g2 = new Sun2DMacPrintGraphics2D( 
                (Graphics2D) g 
            );
            
            return g2;
        }
        return g;
    }

    public Graphics create( int x, int y, int width, int height) {
        Graphics g = this.g.create( x, y, width, height );
        if ( g instanceof Graphics2D ) {
            Sun2DMacPrintGraphics2D g2 = new Sun2DMacPrintGraphics2D( 
                (Graphics2D) g 
            );
            
            return g2;
        }
        return g;
    }

    public void drawGlyphVector( GlyphVector v, float x, float y ) {
        // Text becomes a shape filled at (x, y) with the current paint instead of a glyph draw.
        super.fill( v.getOutline( x, y ) );
    }

}
