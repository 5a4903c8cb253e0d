/*
 * FSColor: a color with red, green, blue and alpha from 0 to 255.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Color;

public class FSColor {
    private final int red, green, blue, alpha;

    public FSColor(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    public FSColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    static FSColor from(Color c) {
        return c == null ? null : new FSColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    Color toColor() {
        return new Color(red, green, blue, alpha);
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }

    public String toString() {
        return "FSColor[" + red + ", " + green + ", " + blue + ", " + alpha + "]";
    }
}
