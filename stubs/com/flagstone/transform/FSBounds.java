/*
 * FSBounds: a rectangle in twips.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Bounds;

public class FSBounds {
    private final int minX, minY, maxX, maxY;

    public FSBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    static FSBounds from(Bounds b) {
        return b == null ? null : new FSBounds(b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY());
    }

    Bounds toBounds() {
        return new Bounds(minX, minY, maxX, maxY);
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getWidth() {
        return maxX - minX;
    }

    public int getHeight() {
        return maxY - minY;
    }

    public String toString() {
        return "FSBounds[" + minX + ", " + minY + ", " + maxX + ", " + maxY + "]";
    }
}
