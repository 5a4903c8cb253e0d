package com.t4l.geom;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * A point that can be written with object serialization, whatever kind of
 * <code>Point2D</code> it was made from.
 */
public class SerializablePoint2D extends Point2D.Double implements Serializable {
	private static final long serialVersionUID = 1L;

	public SerializablePoint2D(Point2D p) {
		// Only x and y are copied, so nothing of p's own class comes along.
		super(p.getX(), p.getY());
	}
}
