/*
 * Cache key for fill images; two keys match only when both their paints and their rectangles are
 * equal.
 */
package com.t4l.mac;

import java.awt.Paint;
import java.awt.Rectangle;

class MacProxyImageKey
{
    Paint paint;
    Rectangle bounds;

    public MacProxyImageKey(Paint p, Rectangle shapeBounds)
    {
        this.paint = p;
        bounds = shapeBounds;
    }

    public String toString()
    {
        return "MacProxyImageKey[b="+bounds+" p="+paint+"]";
    }

    /**
     * Hashes by bounds alone, which stays consistent with equals because equal keys always have
     * equal bounds.
     */
    public int hashCode()
    {
        return bounds.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof MacProxyImageKey))
            return false;

        MacProxyImageKey other = (MacProxyImageKey)obj;

        if (!other.paint.equals(paint))
            return false;
        if (!other.bounds.equals(bounds))
            return false;

        return true;
    }
}
