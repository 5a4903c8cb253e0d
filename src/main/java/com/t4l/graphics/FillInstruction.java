/*
 * Records one filled shape with its paint. GraphicsWriter also records text outlines, clearRect
 * and image background colors this way, and may merge one with a following DrawInstruction of the
 * same path into a BasicShapeInstruction. Its bounds are the shape's own, since a fill reaches no
 * further than the outline.
 */
package com.t4l.graphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** A shape that was filled. */
public class FillInstruction extends GraphicInstruction {
	final Shape shape;
	final Paint fillPaint;

	public FillInstruction(Shape shape, Paint fillPaint, AffineTransform transform, Shape clip,
			float opacity, StackTraceElement[] origin) {
		super(transform, clip, opacity, origin);
		this.shape = shape;
		this.fillPaint = fillPaint;
	}

	public Shape getShape() {
		return shape;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	@Override
	public Rectangle2D getBounds() {
		return shape.getBounds2D();
	}

	@Override
	protected void render(Graphics2D g) {
		g.setPaint(fillPaint);
		g.fill(shape);
	}

	@Override
	GraphicInstruction copy(AffineTransform shift, Shape clip) {
		return new FillInstruction(shape, fillPaint, moveTransform(shift), moveClip(shift, clip), opacity,
				origin);
	}
}
