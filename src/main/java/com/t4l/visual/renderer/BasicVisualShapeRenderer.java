/*
 * Paints a visual shape as its fill and then its stroke on top, each only when the shape enables
 * it. The fill is drawn from the untransformed outline, and the stroke is drawn under the shape's
 * inverse transform.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualShape;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Map;

public class BasicVisualShapeRenderer extends VisualMemberRenderer<VisualShape> {

	@Override
	public void paintMember(Graphics2D g, VisualShape visualShape,
			Map<VisualComponentRenderer.RenderOption, Object> options)
	{

		// 1. Paint the interior
		if (visualShape.isFillActive() && !visualShape.isLine())
		{
			paintFill(g, visualShape);
		}

		// 2. Paint the stroke
		final Stroke stroke = visualShape.getStroke();
		if (visualShape.isStrokeActive() && stroke != null)
		{
			paintStroke(g, visualShape);
		}
	}

	public void paintFill(Graphics2D g, VisualShape visualShape) {
		Paint fill = visualShape.getFill();
		Shape shape = visualShape.getUntransformedOutline(false);
		// The caller's antialiasing hint is saved and restored in finally, so it comes back even
		// if the fill throws.
		Object oldAntialiasValue = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setPaint(fill);
			g.fill(shape);
		} finally {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasValue);
		}
	}

	public void paintStroke(Graphics2D g, VisualShape visualShape) {
		final Stroke stroke = visualShape.getStroke();
		// Works on a copy, so the inverse transform, paint and stroke set below do not change the
		// caller's graphics.
		g = (Graphics2D) g.create();
		g.transform(visualShape.getInverseTransform());
		g.setPaint(visualShape.getStrokePaint());
		Shape shape = visualShape.getOutline(false, false, false, null);
		g.setStroke(stroke);
		g.draw(shape);
	}

}
