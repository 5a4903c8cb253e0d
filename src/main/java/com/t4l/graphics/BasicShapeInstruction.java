package com.t4l.graphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A shape that was filled and then outlined, with the same transform, clip
 * and opacity: a fill and a draw of one shape, joined.
 */
public class BasicShapeInstruction extends GraphicInstruction {
	final Shape shape;
	final Paint fillPaint;
	final Stroke stroke;
	final Paint strokePaint;

	public BasicShapeInstruction(Shape shape, Paint fillPaint, Stroke stroke, Paint strokePaint,
			AffineTransform transform, Shape clip, float opacity, StackTraceElement[] origin) {
		super(transform, clip, opacity, origin);
		this.shape = shape;
		this.fillPaint = fillPaint;
		this.stroke = stroke;
		this.strokePaint = strokePaint;
	}

	/** Joins a fill and the draw of the same shape that followed it. */
	public BasicShapeInstruction(FillInstruction fill, DrawInstruction draw) {
		// The transform, clip, opacity and origin are taken from the fill; getInstructions joins
		// only pairs where these match the draw.
		this(fill.shape, fill.fillPaint, draw.stroke, draw.strokePaint, fill.transform, fill.clip,
				fill.opacity, fill.origin);
	}

	public Shape getShape() {
		return shape;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	@Override
	public Rectangle2D getBounds() {
		// The union covers both the stroke's reach past the outline and the filled interior.
		return stroke.createStrokedShape(shape).getBounds2D().createUnion(shape.getBounds2D());
	}

	@Override
	protected void render(Graphics2D g) {
		// The fill goes first so the outline lies on top, as in the recorded order.
		g.setPaint(fillPaint);
		g.fill(shape);
		g.setPaint(strokePaint);
		g.setStroke(stroke);
		g.draw(shape);
	}

	@Override
	GraphicInstruction copy(AffineTransform shift, Shape clip) {
		// The shape, paints and stroke are shared with the copy; only the transform and the clip
		// change.
		return new BasicShapeInstruction(shape, fillPaint, stroke, strokePaint, moveTransform(shift),
				moveClip(shift, clip), opacity, origin);
	}
}
