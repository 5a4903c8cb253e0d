package com.t4l.awt;

/**
 * A width and a height in float precision.
 */
public class Dimension2D extends java.awt.geom.Dimension2D {
	public float width, height;

	public Dimension2D(float width, float height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void setSize(double width, double height) {
		// Narrowed to float, so precision beyond about seven significant digits is lost.
		this.width = (float) width;
		this.height = (float) height;
	}

	/**
	 * Scales a size, keeping its proportions, to the largest size that fits
	 * in the bounds.
	 * 
	 * @return a new dimension
	 */
	public static Dimension2D scaleDimensionsProportionally(Dimension2D size, Dimension2D bounds) {
		// The smaller ratio makes both sides fit. A 200x100 size in 50x50 bounds scales by 0.25 to
		// 50x25. A zero side in size gives float division by zero, not an exception.
		float scale = Math.min(bounds.width / size.width, bounds.height / size.height);
		return new Dimension2D(size.width * scale, size.height * scale);
	}

	@Override
	public String toString() {
		return "Dimension2D[ width=" + width + ", height=" + height + " ]";
	}
}
