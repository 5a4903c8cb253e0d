package com.t4l.geom;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A rectangle that can be written with object serialization, whatever kind
 * of <code>Rectangle2D</code> it was made from.
 */
public class SerializableRectangle2D extends Rectangle2D.Double implements Serializable {
	private static final long serialVersionUID = 1L;

	public SerializableRectangle2D(Rectangle2D r) {
		// Only position and size are copied, so the result does not depend on the class of r.
		super(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}
}
