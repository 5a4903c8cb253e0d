/*
 * Declares access to an object's bounding rectangle and its center point.
 */
package com.t4l.awt;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface HasBounds {
	public Rectangle2D getBounds();

	public Point2D getCenter();
}
