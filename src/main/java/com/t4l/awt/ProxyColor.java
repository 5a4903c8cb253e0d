/*
 * A Color that reports the red, green, blue and alpha of a presented color while carrying a
 * separate Paint, which getPaint returns.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;

public class ProxyColor extends Color {
    private static final long serialVersionUID = 1L;
    
    Paint paint;
    public ProxyColor(Color presentedColor, Paint paint) {
        this(presentedColor.getRed(), presentedColor.getGreen(), presentedColor.getBlue(), presentedColor.getAlpha());
        this.paint = paint;
    }
    
    private ProxyColor(int r, int g, int b, int alpha) {
        super(r, g, b, alpha);
    }
    
    public Paint getPaint() {
        return paint;
    }
}
