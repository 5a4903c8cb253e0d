/*
 * Maps a drawing object to a replacement for use within the given bounds.
 */
package com.t4l.visual.graphics;

import java.awt.geom.Rectangle2D;

public interface VGFilter
{
    public Object filter( Object obj, Rectangle2D r );
}
