/*
 * Paints a circle-with-slash sign filling the icon's width and height: an ellipse plus one
 * diagonal at 45 degrees. The outline color is stroked first at twice the thickness, then the fill
 * color at the given thickness on top, leaving a border of thickness/2 on each side. A null color
 * skips its pass.
 */
package com.t4l.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.Icon;

public class NoIcon implements Icon{

	private int width, height, thickness;
	
	private Color fill, outline;
	
	/**
	 * Defaults to a red sign with a white border.
	 */
	public NoIcon(int width, int height, int thickness){
		this(width, height, thickness, Color.red, Color.white);
	}
	
	public NoIcon(int width, int height, int thickness, Color fill, Color outline){
		this.width = width;
		this.height = height;
		this.thickness = thickness;
		this.fill = fill;
		this.outline = outline;
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y) {
		
		int centerX = width/2, centerY = height/2;
		
		GeneralPath sign = new GeneralPath();
		sign.append(new Ellipse2D.Float(x, y, width, height), false);
		// For width 20, centerX is 10 and the line runs from x+2.93 to x+17.07.
		sign.append(new Line2D.Double(x+centerX-centerX*Math.cos(Math.PI/4), y+centerY-centerY*Math.sin(Math.PI/4),
                                      x+centerX+centerX*Math.cos(Math.PI/4), y+centerY+centerY*Math.sin(Math.PI/4)), false);
   
		
		Graphics2D g2 = (Graphics2D)g;
		RenderingHints originalRenderingHints = g2.getRenderingHints();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		
		if (outline != null){
			g2.setColor(outline);
			g2.setStroke(new BasicStroke(thickness*2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
			g2.draw(sign);
		}

		if (fill != null){
			g2.setColor(fill);
			g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
			g2.draw(sign);
		}
		
		// Restores the caller's hints; the color and stroke set here stay on g.
		g2.setRenderingHints(originalRenderingHints);
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}
	
	
	
}
