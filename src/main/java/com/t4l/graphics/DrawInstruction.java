/*
 * Records one stroked outline: the shape, stroke and paint, plus the transform, clip and opacity
 * held by GraphicInstruction. Its bounds come from the stroked outline, so a wide stroke widens
 * them. copy rebuilds it with a shifted transform and clip, which GraphicsWriter.copyArea uses.
 */
package com.t4l.graphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** A shape whose outline was drawn with a stroke. */
public class DrawInstruction extends GraphicInstruction {
	/**
	 * Package-private so GraphicsWriter can compare this shape with the fill recorded just before
	 * it.
	 */
	final Shape shape;
	final Stroke stroke;
	final Paint strokePaint;

	public DrawInstruction(Shape shape, Stroke stroke, Paint strokePaint, AffineTransform transform,
			Shape clip, float opacity, StackTraceElement[] origin) {
		super(transform, clip, opacity, origin);
		this.shape = shape;
		this.stroke = stroke;
		this.strokePaint = strokePaint;
	}

	public Shape getShape() {
		return shape;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	@Override
	public Rectangle2D getBounds() {
		// Bounds of the outline the stroke makes, not of the shape: a width-4 BasicStroke around a
		// 10x10 square gives 14x14 bounds.
		return stroke.createStrokedShape(shape).getBounds2D();
	}

	@Override
	protected void render(Graphics2D g) {
		g.setPaint(strokePaint);
		g.setStroke(stroke);
		g.draw(shape);
	}

	@Override
	GraphicInstruction copy(AffineTransform shift, Shape clip) {
		return new DrawInstruction(shape, stroke, strokePaint, moveTransform(shift), moveClip(shift, clip),
				opacity, origin);
	}
}
