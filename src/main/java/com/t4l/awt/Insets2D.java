/*
 * Holds the four gaps between an inner and an outer rectangle as doubles, and compares two insets
 * field by field within a tolerance.
 */
package com.t4l.awt;

import java.awt.geom.Rectangle2D;

public class Insets2D {
	/**
	 * This default is static and can be changed, so it affects every call to equals(Object).
	 */
	public static double DEFAULT_TOLERANCE = 0.001;

	public double top, left, right, bottom;

	public Insets2D(final Rectangle2D inner, final Rectangle2D outer) {
		initialize(inner, outer);
	}

	/**
	 * If the first rectangle strictly contains the second, the arguments are swapped, so either
	 * order gives the gaps of the smaller rectangle inside the larger. Equal rectangles are not
	 * swapped and give all zeros.
	 */
	private void initialize(final Rectangle2D r1, final Rectangle2D r2) {
		if (r1.contains(r2) && !r2.contains(r1)) {
			initialize(r2, r1);
			return;
		}

		// r1 is treated as the inner bounds and r2 as the outer bounds
		top    = r1.getY()-r2.getY();
		left   = r1.getX()-r2.getX();

		// With inner (10,10,80,80) and outer (0,0,100,100), right is 100-10-80 = 10, and every
		// other side is also 10.
		right  = r2.getX()+r2.getWidth()-r1.getX()-r1.getWidth();
		bottom = r2.getY()+r2.getHeight()-r1.getY()-r1.getHeight();
	}

	/**
	 * The parameter order is top, left, bottom, right, which differs from the order of the field
	 * declarations.
	 */
	public Insets2D(final double top, final double left, final double bottom, final double right) {
		this.top = top;
		this.bottom = bottom;
		this.right = right;
		this.left = left;
	}

	@Override
	public boolean equals(final Object o) {
		return equals(o, DEFAULT_TOLERANCE);
	}

	public boolean equals(final Object o, final double tolerance) {
		if (!(o instanceof Insets2D)) return false;
		final Insets2D i = (Insets2D)o;

		if (Math.abs(top-i.top) > tolerance) return false;
		if (Math.abs(left-i.left) > tolerance) return false;
		if (Math.abs(right-i.right) > tolerance) return false;
		if (Math.abs(bottom-i.bottom) > tolerance) return false;

		return true;
	}

	@Override
	public String toString() {
		return "Insets2D[top="+top+" left="+left+" bottom="+bottom+" right="+right+"]";
	}
}
