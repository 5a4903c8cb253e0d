/*
 * Draws a rectangular line border whose insets come from the full thickness given to LineBorder.
 * Only the outer partialWidth pixels are painted, so the rest of the inset stays unpainted as
 * padding.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

public class PaddedLineBorder extends LineBorder {
	int partialWidth;

	Color borderColor;


	public PaddedLineBorder(Color borderColor, int totalWidth, int partialWidth) {
		super(borderColor, totalWidth);
		if (partialWidth > totalWidth) {
			throw new IllegalArgumentException("PartialWidth (" + partialWidth + ") > TotalWidth (" + totalWidth + ")");
			
		}
		this.partialWidth = partialWidth;
		this.borderColor = borderColor;
	}

	@Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h){  

		
		int i = 0;
		g.setColor(borderColor);
		while (i < partialWidth) {
			
			// Ring i is inset by i pixels on every side, and each size is clamped at zero for
			// components smaller than the ring.
			g.drawRect(x + i, y + i, Math.max(0, w - 2 * i - 1), Math.max(0, h - 2 * i - 1));
			
			i++;
		}
		
	}

}
