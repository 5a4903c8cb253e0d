/*
 * Copies a shape's outline into a GeneralPath once, at construction, and answers every Shape query
 * (containment, bounds, path iteration, intersection) by forwarding it to that path. Object
 * serialization needs only that path, since GeneralPath is itself serializable.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A copy of any shape that can be written with object serialization. A null
 * shape is kept as an empty path.
 */
public class SerializableShape implements Shape, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The only state; it is set once and no method here changes it, so each query sees the outline
	 * as it was copied.
	 */
	private final GeneralPath path;

	public SerializableShape(Shape s) {
		// The GeneralPath constructor reads the shape's path at this moment, so later changes to s
		// do not reach this copy.
		path = (s == null) ? new GeneralPath() : new GeneralPath(s);
	}

	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	public boolean contains(Point2D p) {
		return path.contains(p);
	}

	public boolean contains(Rectangle2D r) {
		return path.contains(r);
	}

	public Rectangle getBounds() {
		return path.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return path.getBounds2D();
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path.getPathIterator(at, flatness);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return path.intersects(r);
	}
}
