package com.t4l.geom;

import java.awt.Shape;
import java.awt.geom.Area;

/**
 * An <code>Area</code> whose copies are <code>AreaX</code> objects too.
 */
public class AreaX extends Area {

	public AreaX() {
		super();
	}

	public AreaX(Shape s) {
		super(s);
	}

	/** Removes the inside of the shape from this area. */
	public void subtract(Shape s) {
		subtract(new Area(s));
	}

	@Override
	public Object clone() {
		// Area.clone would give a plain Area; building through the constructor keeps the copy an
		// AreaX.
		return new AreaX(this);
	}
}
