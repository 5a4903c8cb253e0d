/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, the JDK's old JPEG codec (removed in
 * Java 7): the settings a JPEGImageEncoder writes with.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    JPEGEncodeParam() {
    }

    /**
     * @param quality from 0 (smallest file) to 1 (best image)
     * @param forceBaseline whether to keep to baseline JPEG tables; ImageIO's writer always does
     */
    public void setQuality(float quality, boolean forceBaseline) {
        // This stub ignores forceBaseline; the JDK codec used it to force baseline quantization
        // tables.
        this.quality = Math.max(0, Math.min(1, quality));
    }
}
