/*
 * Stand-in for com.sun.jimi.core.options.JPGOptions of Sun's Jimi image library (not served by any
 * registry): the settings of a JPEG that a JimiWriter writes.
 */
package com.sun.jimi.core.options;

public class JPGOptions {
    private int quality = 75;

    /** @param quality from 0 (smallest file) to 100 (best image) */
    public void setQuality(int quality) {
        this.quality = Math.max(0, Math.min(100, quality));
    }

    public int getQuality() {
        return quality;
    }
}
