/*
 * Paints a rounded pad filled with a vertical gradient from the theme colour down to its darker
 * shade, with a half-transparent black outline. When the component has focus, a two-pass
 * translucent halo in the accent colour is drawn first. Insets are always 3 on every side.
 * Gradients are cached per colour and per (y, height) pair, and the focus strokes are created once
 * on first use and then shared.
 */
package com.t4l.plaf.mac;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.geom.RoundRectangle2D;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

class PaddedBorder extends AbstractBorder {
	Color themeColor;
	GradientPaint border;
	
	static Hashtable gradients = new Hashtable();
	
	static Stroke thickStroke1;
	static Stroke thickStroke2;
	
	public PaddedBorder(Color themeColor) {
		this.themeColor = themeColor;
	}

    public Insets getBorderInsets(Component c) {
    	return getBorderInsets(c, null);
    }
    
    public Insets getBorderInsets(Component c, Insets insets) {
    	if (insets == null) {
    		insets = new Insets(3, 3, 3, 3);
    	}
    	
    	insets.left = 3;
    	insets.right = 3;
    	insets.top = 3;
    	insets.bottom = 3;
    	
    	return insets;
    }
    
    public static GradientPaint getGradientPaint(Color themeColor, int y, int height) {
		Hashtable heightTable = (Hashtable) gradients.get(themeColor);
		if (heightTable == null) {
			heightTable = new Hashtable();
			gradients.put(themeColor, heightTable);
		}
		
		// Dimension serves as a (y, height) key because its equals and hashCode compare both
		// fields, and the gradient spans y to y + height.
		Dimension d = new Dimension(y, height);
		GradientPaint g = (GradientPaint)heightTable.get(d);
		if (g == null) {
			g = new GradientPaint(0, y, themeColor, 0, y + height, themeColor.darker());
			heightTable.put(d, g);
		}
		
		return g;
    }

    public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
    	Graphics2D g = (Graphics2D)graphics;
    	
    	float extra = 0;
    	if (PadButtonUI.version < 1.39) {
    		extra = 0.5f;
    	}
    	
    	// The outline is one pixel smaller than the fill: for width 66, the fill is 62 wide and
    	// the outline 61, both starting at x + 2, plus the offset for Java versions below 1.39.
    	Shape roundRect = new RoundRectangle2D.Float(x + 2 + extra, y + 2 + extra, width - 5, height - 5, 6, 6);
    	
    	if (c.hasFocus()) {
        	Stroke oldStroke = g.getStroke();
        	
        	if (thickStroke1 == null) {
        		thickStroke1 = new BasicStroke(6);
        	}
        	if (thickStroke2 == null) {
        		thickStroke2 = new BasicStroke(4);
        	}
        	
        	// Uses the UIManager "accentDark" colour if set, otherwise the system text highlight.
        	// A wide stroke at alpha 32 and then a narrower one at alpha 128 are drawn before the
        	// fill, which then covers the inner half of each stroke.
        	Color c1;
        	if (UIManager.getColor("accentDark") != null) {
        		c1 = UIManager.getColor("accentDark");
        	} else {
        		c1 = SystemColor.textHighlight;
        	}
        	Color c2 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), 32);
        	
        	g.setColor(c2);
        	g.setStroke(thickStroke1);
        	g.draw(roundRect);
        	
        	c2 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), 128);
        	
        	g.setColor(c2);
        	g.setStroke(thickStroke2);
        	g.draw(roundRect);
        	
        	g.setStroke(oldStroke);
     	}
    	
		// The gradient is anchored at y rather than y + 2, so it starts two pixels above the
		// filled area.
		g.setPaint(getGradientPaint(themeColor, y, height));
		g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 6, 6);
		
		g.setColor(new Color(0, 0, 0, 128));
     	g.draw(roundRect);
    }
    
}
