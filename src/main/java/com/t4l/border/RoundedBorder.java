/*
 * Paints a rounded-rectangle border in up to three layers: a fill with graded color bands along
 * the top and bottom, an optional one-pixel glow just inside the outline, and a frame outline at
 * the outer edge. Corners are drawn row by row from a table of horizontal offsets, and the
 * straight side strips are painted afterwards. Shade colors and the offset table are built lazily
 * on the first paint and cached, and setters that change their inputs set the cache to null so the
 * next paint rebuilds it.
 */
package com.t4l.border;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class RoundedBorder implements Border {
	protected int upperShadeCount = 2;
	protected int lowerShadeCount = 2;
	
    protected Insets insets;
    protected Color fill;
    public Color frame = Color.gray;
    public Color glow = null;
    
    /**
     * These shade colors are derived from fill; null means paintBorder rebuilds them before
     * drawing.
     */
    transient Color[] upperShade;
    transient Color[] lowerShade;
    
    /**
     * These are the cached corner offsets, one entry per curve row. The length depends on
     * insets.top, so setInsets clears the table.
     */
    transient int[] curveX;
    
    public RoundedBorder() {
        this(MiscAWT.getColor("Panel.background", Color.gray));
    }


    public RoundedBorder(Color c) {
        this(c, 5);
    }

    public RoundedBorder(Color c, int radius) {
        this(c, null, null, radius);
    }

    /**
     * A null frame keeps the gray default, while a null fill or glow turns that layer off in
     * paintBorder. The same radius is used for all four insets.
     */
    public RoundedBorder(Color fill, Color glow, Color frame, int radius) {
        this.fill = fill;
        insets = new Insets(radius, radius, radius, radius);
        this.glow = glow;
        if (frame != null) {
            this.frame = frame;
        }
    }

    public Insets getBorderInsets(Component c) {
        return insets;
    }

    public boolean isBorderOpaque() {
        return true;
    }

    public void setFill(Color fill) {
        this.fill = fill;
        this.lowerShade = null;
        this.upperShade = null;
    }
    
    public void setUpperShadeCount(int count) {
    	upperShadeCount = count;
    	upperShade = null;
    }
    
    public void setLowerShadeCount(int count) {
    	lowerShadeCount = count;
    	lowerShade = null;
    }
    
    public int getUpperShadeCount() {
    	return upperShadeCount;
    }

    public int getLowerShadeCount() {
    	return lowerShadeCount;
    }
    
    public void setInsets(Insets insets) {
        this.insets = insets;
        this.curveX = null;
    }

    public Insets getInsets() {
        return (Insets) insets.clone();
    }


    public Color getFill() {
        return fill;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        paintBorder(g, x, y, width, height);
    }

    
    
    /**
     * Drawing is relative to (x, y): the Graphics origin is translated here and restored at the
     * end, so the coordinates below run from 0 to width-1 and height-1.
     */
    public void paintBorder(Graphics g, int x, int y, int width, int height) {
        g.translate(x, y);
        if (upperShade == null && fill != null) {
            upperShade = new Color[upperShadeCount];
            // Shade k blends a twice-darkened fill with the fill at fraction (k+1)/(count+1); with
            // two shades the fractions are 1/3 and 2/3.
            Color darkFill = fill.darker().darker();
            for (int k=0;k<upperShadeCount; k++) {
                upperShade[k] = MiscAWT.blendColors(darkFill, fill, (float) (k+1)/(upperShadeCount+1));
            }
        }
        if (lowerShade == null && fill != null) {
            lowerShade = new Color[lowerShadeCount];
            Color lightFill = fill.brighter().brighter();
            for (int k=0;k<lowerShadeCount; k++) {
                lowerShade[k] = MiscAWT.blendColors(lightFill, fill, (float) (k+1)/(lowerShadeCount+1));
            }
        }
        
        // The curve radius is twice the top inset, so the default inset of 5 gives a radius of 10
        // and a ten-entry curveX table.
        int radius = insets.top*2;
        int oldT = 0;
        if (curveX == null) {
            // horizontal extent of the rounded corner for each row
            curveX = new int[radius];
            for (int k = 1; k < radius + 1; k++) {
                // Row k of the curve reaches sqrt(radius^2 - (radius-k)^2), truncated. For radius
                // 10, k = 1 gives sqrt(19), which truncates to 4, and k = 10 gives 10.
                int t = (int) (radius * Math.cos(Math.asin((double) (radius - k) / radius)));
                curveX[k - 1] = t;
            }
        }	

        if (fill != null) {
            // The loop walks the curve rows from widest to narrowest, filling row k+1 and its
            // mirror at height-2-k between the left and right curve offsets.
            for (int k = curveX.length - 1; k >= 0; k--) {
                g.setColor(fill);
                g.drawLine(radius-curveX[k], k+1, width-1-radius+curveX[k], k+1);
                g.drawLine(radius-curveX[k], height-1-k-1, width-1-radius+curveX[k], height-1-k-1);
                
                // At the top curve row the shades are drawn as full-width bands starting one row
                // in from each edge. Upper bands run downward and lower bands run upward from
                // height-2.
                if (k==0) {
                	//draw the border				
                    for (int s=0;s<upperShade.length;s++) {
                        g.setColor(upperShade[s]);
                    	g.drawLine(radius-curveX[k], 1+s, width-1-radius+curveX[k],1+s);
                    }
                    for (int s=0;s<lowerShade.length;s++) {
                        g.setColor(lowerShade[s]);
                    	g.drawLine(radius-curveX[k], height-1-1-s, width-1-radius+curveX[k], height-1-1-s);
                    }
                }
               
                else if (curveX[k] != curveX[k-1]) {
                    // Where the offset changes between rows, only the stepped pixels along each
                    // corner are shaded, shifted s rows inward, so the bands follow the curve.
                    for (int s=0;s<upperShade.length;s++) {
                        g.setColor(upperShade[s]);
                    	g.drawLine(radius-curveX[k-1]-1, s+k+1, radius-curveX[k], s+k+1);
                    	g.drawLine(width-1-radius+curveX[k-1]+1, s+k+1, width-1-radius+curveX[k], s+k+1);
                    }
                    for (int s=0;s<lowerShade.length;s++) {
                        g.setColor(lowerShade[s]);
                        g.drawLine(radius-curveX[k-1]-1, height-1-k-s-1, radius-curveX[k], height-1-k-s-1);
                        g.drawLine(width-1-radius+curveX[k-1]+1, height-1-k-s-1, width-1-radius+curveX[k], height-1-k-s-1);

                    }
                                	
                }
            }
        }
        if (glow != null) {
            g.setColor(glow);
            for (int k = curveX.length - 1; k >= 0; k--) {

                if(k==0){//draw the border
                    // The glow rows at 1 and height-2 sit one pixel inside the frame rows at 0 and
                    // height-1.
                    g.drawLine(radius-curveX[k], 1, width-1-radius+curveX[k], 1);
                    g.drawLine(radius-curveX[k], height-2, width-1-radius+curveX[k], height-2);
                }
                else if (curveX[k] != curveX[k-1]) {
                    g.drawLine(radius-curveX[k-1]-1, k+1, radius-curveX[k], k+1);
                    g.drawLine(width-1-radius+curveX[k-1]+1, k+1, width-1-radius+curveX[k], k+1);
                    g.drawLine(radius-curveX[k-1]-1, height-1-k-1, radius-curveX[k], height-1-k-1);
                    g.drawLine(width-1-radius+curveX[k-1]+1, height-1-k-1, width-1-radius+curveX[k], height-1-k-1);
                }
                else {
                    g.drawLine(radius-curveX[k-1]-1+1, k, radius-curveX[k]-1+1, k);
                    g.drawLine(width-1-radius+curveX[k-1]+1-1, k, width-1-radius+curveX[k]+1-1, k);
                    g.drawLine(radius-curveX[k-1]-1+1, height-1-k, radius-curveX[k]-1+1, height-1-k);
                    g.drawLine(width-1-radius+curveX[k-1]+1-1, height-1-k, width-1-radius+curveX[k]-1+1, height-1-k);	
                }
            }
        }
        if (frame != null) {
            g.setColor(frame);
            for (int k = curveX.length - 1; k >= 0; k--) {
                if(k==0){//draw the border
                    g.drawLine(radius-curveX[k], 0, width-1-radius+curveX[k], 0);
                    g.drawLine(radius-curveX[k], height-1, width-1-radius+curveX[k], height-1);
                }
                else if (curveX[k] != curveX[k-1]) {
                    // When the offset changes, a horizontal segment joins the previous row's edge
                    // to this row's, so steep steps leave no gaps. When the offsets are equal, the
                    // else branch draws a single pixel just outside the fill span.
                    g.drawLine(radius-curveX[k-1]-1, k, radius-curveX[k], k);
                    g.drawLine(width-1-radius+curveX[k-1]+1, k, width-1-radius+curveX[k], k);
                    g.drawLine(radius-curveX[k-1]-1, height-1-k, radius-curveX[k], height-1-k);
                    g.drawLine(width-1-radius+curveX[k-1]+1, height-1-k, width-1-radius+curveX[k], height-1-k);

                }
                else {
                    g.drawLine(radius-curveX[k-1]-1, k, radius-curveX[k]-1, k);
                    g.drawLine(width-1-radius+curveX[k-1]+1, k, width-1-radius+curveX[k]+1, k);
                    g.drawLine(radius-curveX[k-1]-1, height-1-k, radius-curveX[k]-1, height-1-k);
                    g.drawLine(width-1-radius+curveX[k-1]+1, height-1-k, width-1-radius+curveX[k]+1, height-1-k);
                }
            }
        }
        if (fill != null) {
            g.setColor(fill);
            // These fill the left and right strips between the top and bottom curves, rows radius
            // to height-radius-1, which the curve loop does not cover.
            g.fillRect(1, radius, radius-2, height-radius*2);
            g.fillRect(width+1-radius, radius, radius-1, height-radius*2);
        }
        if (glow != null) {
            g.setColor(glow);
            g.drawLine(width-2, radius-1, width-2, height-radius+1);
            g.drawLine(1, radius-1, 1, height-radius+1);
        }
        if (frame != null) {
            g.setColor(frame);
            // The straight vertical frame edges at columns 0 and width-1 join the curve ends at
            // rows radius and height-radius-1.
            g.drawLine(width-1, radius, width-1, height-radius-1);
            g.drawLine(0, radius, 0, height-radius-1);
        }
        g.translate(-x, -y);
    }
}
