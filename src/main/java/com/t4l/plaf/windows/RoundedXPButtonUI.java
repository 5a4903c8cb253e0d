/*
 * Paints a Swing button as a rounded rectangle, with separate looks for the selected, rollover,
 * pressed and focused states. paintBackground picks the state from its flags and draws fills,
 * one-pixel highlight and shadow lines, and a frame. When the button is pressed, it also shifts
 * the Graphics one pixel right and down so that the icon and text look pushed in, and
 * paintForeground shifts it back under the same flags. The preferred size grows by one pixel each
 * way, while the icon and text areas lose one pixel of width.
 */
package com.t4l.plaf.windows;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/** 
 * Rounded XP style button.
 **/
public class RoundedXPButtonUI extends AbstractButtonUI {
    
    protected boolean installDarkenedIcons() {
        return false;
    }
    
    private Shape getSelectedShape( int x, int y, int w, int h ) {
        int a = 6; int b = 6;
        return new RoundRectangle2D.Float( x, y, w - 1, h - 1, a, b );
    }
    
    /**
     * Is one pixel shorter than getSelectedShape. For a 80x24 button (w=79, h=23), the frame
     * getShape(0,0,79,23) is a 78x21 rectangle, while the pressed frame is 78x22.
     */
    private Shape getShape( int x, int y, int w, int h ) {
        int a = 6; int b = 6;
        return new RoundRectangle2D.Float( x, y, w - 1, h - 2, a, b );
    }
    
    /**
     * Translucent white highlights (alpha 200 and 100) and near-transparent black shadows (alpha 4
     * and 20) are blended over the gradient; the pressed state reuses rolloverHighlight2 and
     * rolloverShadow2.
     */
    Color rolloverGray        = new Color( 205, 206, 200 );
    Color rolloverHighlight1   = new Color( 255, 255, 255, 200 );
    Color rolloverHighlight2    = new Color( 255, 255, 255, 100 );
    Color rolloverShadow1      = new Color( 0, 0, 0, 4 );
    Color rolloverShadow2      = new Color( 0, 0, 0, 20 );
    Color pressedColor  = new Color( 225, 225, 215 ); // Pressed color
    Color pressedFrame  = new Color( 156, 157, 152 ); // Dark border around button
    Color selectedFrame = new Color( 136, 148, 160 ); // Dark border around button
    
    public Dimension getPreferredSize( JComponent c ) {
        Dimension d = super.getPreferredSize( c );
        d.width += 1;
        d.height += 1;
        return d;
    }
    
    protected void paintIcon( Graphics g, JComponent c, Rectangle r ) {
        // Works on a clone so the caller's rectangle keeps its width; the one pixel taken off
        // matches the extra pixel added in getPreferredSize.
        r = ( Rectangle ) r.clone();
        r.width -= 1;
        super.paintIcon( g, c, r );
    }
    
    protected void paintText( Graphics g, AbstractButton c, Rectangle r, String s ) {
        r = ( Rectangle ) r.clone();
        r.width -= 1;
        super.paintText( g, c, r, s );
    }
    
    protected void paintText( Graphics g, JComponent c, Rectangle r, String s ) {
        r = ( Rectangle ) r.clone();
        r.width -= 1;
        super.paintText( g, c, r, s );
    }
    
    protected void paintBackground( Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator ) {
        int x = 0;
        int y = 0;
        // w and h are the last pixel column and row, not the size, so shapes and lines built from
        // them stay inside the component.
        int h = c.getHeight() - 1;
        int w = c.getWidth() - 1;
        Shape shape = null;
        
        // Pressed, by mouse or by key, outranks selected and rollover. A button that is neither
        // selected nor under the mouse gets no fill here, leaving shape null.
        if ( ! isMouseDown && ! isKeyPressed ) {
            if ( isSelected ) {
                // Paint selected shape
                // First fill shape with white background
                shape = getShape( x, y + 1, w, h - 2 );
                g.setColor( Color.white );
                g.fill( shape );
                
                // Now draw a darker frame around
                shape = getShape( x, y, w, h );
                g.setColor( selectedFrame );
                g.draw( shape );
            } else {
                if ( isMouseOver ) {
                    // Fill shape with gradient 
                    shape = getShape( x, y + 1, w, h - 2 );
                    
                    // Draw gradient
                    // Create a new graphics instance
                    g = ( Graphics2D )g.create();
                    // Fills and single-pixel lines are drawn without antialiasing to keep them
                    // crisp; it is switched on again only for the rounded frame.
                    g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );                    
                    g.setPaint( new GradientPaint( x, y + 3, new Color( 247, 248, 243 ), x, h - 3, new Color( 241, 242, 234 ) ) );
                    g.fill( shape );
                    
                    // Draw highlights and shadows
                    shape = getShape( x, y, w, h );
                    
                    // Highlight top
                    g.setColor( rolloverHighlight1 );
                    g.drawLine( x + 2, y + 1, x + w - 2, y + 1 );
                    
                    // Highlight left
                    g.setColor( rolloverHighlight2 );
                    g.drawLine( x + 1, y + 2, x + w - 1, y + 2 );
                    g.drawLine( x + 1, y + 3, x + w - 1, y + 3 );
                    g.drawLine( x + 1, y + 2, x + 1, y + h - 2 );                        

                    // Shadows
                    g.setColor( rolloverShadow1 );
                    g.drawLine( x + 1, y + h - 4, x + w - 2, y + h - 4 );    
                    g.drawLine( x + w - 3, y + 1, x + w - 3, y + h - 3 );
                    g.setColor( rolloverShadow2 );
                    g.drawLine( x + 2, y + h - 3, x + w - 3, y + h - 3 );    
                    g.drawLine( x + w - 2, y + 2, x + w - 2, y + h - 4 );

                    // Darker frame around
                    g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );    
                    g.setColor( rolloverGray );
                    // The frame is one pixel shorter than the full shape, and the line drawn after
                    // it closes its bottom edge above the outermost row.
                    shape = getShape( x, y + 1, w, h - 3 );
                    g.draw( shape );
                    g.drawLine( x + 3, y + h - 3, x + w - 4, y + h - 3 );
                    
                    g.dispose();
                }
            }
        } else {
            // Mouse is down or key is pressed
            shape = getSelectedShape( x, y + 1, w, h - 2 );
            g.setColor( pressedColor );
            g.fill( shape );

            shape = getSelectedShape( x, y, w, h );
            g.setColor( pressedFrame );
            g.draw( shape );

            // Shadow
            g.setColor( rolloverHighlight2 );            
            // A light line at the bottom and a dark line at the top reverse the rollover lighting
            // so the face looks sunken. Afterwards the translate shifts the drawing one pixel
            // right and down, and paintForeground undoes it.
            g.drawLine( x + 2, y + h - 2, x + w - 3, y + h - 2 );
            g.setColor( rolloverShadow2 );
            g.drawLine( x + 2, y + 1, x + w - 3, y + 1);
            
            // Shift graphics to bottom right
            g.translate( 1, 1 );
        }
        
        // The focus outline appears only in the resting and rollover states. In rollover, shape is
        // still the frame from that branch; otherwise the full getShape outline is used.
        if ( hasFocus && ! isMouseDown && ! isKeyPressed && ! isSelected ) {
            if ( shape == null )
                shape = getShape( x, y, w, h );
            
            g.setColor( new Color( 0, 0, 0, 40 ) );
            g.draw( shape );
        }
    }
    
    protected void paintForeground( Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator ) {
        // Shift back graphics
        if ( isMouseDown || isKeyPressed ) {
            // Cancels the translate(1, 1) from paintBackground, so it must be given the same
            // pressed flags that were passed there.
            g.translate( -1, -1 );
        }
    }
}
