/*
 * Paints one-pixel lines on any chosen subset of a component's four edges. It reserves a one-pixel
 * inset only on those edges, so layout space and painting agree.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class PartialLineBorder implements Border {

	public Color lineColor;

    public boolean leftEdge=true;
    public boolean topEdge=true;
    public boolean rightEdge=true;
    public boolean bottomEdge=true;


    /**
     * The arguments run top, left, bottom, right, which is not the order of the fields, so callers
     * must pass them in this sequence.
     */
    public PartialLineBorder(Color color, boolean top, boolean left, boolean bottom,boolean right){
        lineColor = color;
        leftEdge = left;
        rightEdge = right;
        topEdge = top;
        bottomEdge = bottom;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h){
        g.setColor(lineColor);
        // The -1 keeps each line on the last pixel inside the w by h area rather than one past it.
        if (leftEdge){g.drawLine(x, y, x, y+h-1);}
        if (rightEdge){g.drawLine(x+w-1, y, x+w-1, y+h-1);}
        if (topEdge){g.drawLine(x, y, x+w-1, y);}
        if (bottomEdge){g.drawLine(x, y+h-1, x+w-1, y+h-1);}
    }

    @Override
    public Insets getBorderInsets(Component c){
        Insets insets = new Insets(0,0,0,0);
        if (topEdge){insets.top=1;}
        if (leftEdge){insets.left=1;}
        if (rightEdge){insets.right=1;}
        if (bottomEdge){insets.bottom=1;}
        return insets;
    }

    @Override
    public boolean isBorderOpaque(){
        // The border counts as opaque only when the line color has full alpha.
        return lineColor.getAlpha()==255;
    }

}
