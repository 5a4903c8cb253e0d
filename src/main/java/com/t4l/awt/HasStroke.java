package com.t4l.awt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * This interface gives clients the ability to master the stroke settings of
 * an object.
 */
public interface HasStroke {
	public Paint getStrokePaint();
	public void setStrokePaint(Paint paint);
	public Stroke getStroke();
	/**
	 * Interface methods are implicitly public, so this is public despite lacking the modifier.
	 */
	void setStroke(Stroke bs);
	public boolean isStrokeActive();
	public void setStrokeActive(final boolean isActive);
	public Shape getStrokedShape();
}
