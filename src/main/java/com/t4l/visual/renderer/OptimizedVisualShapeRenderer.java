/*
 * Picks an inner renderer on each paint. Shapes whose default look has an active effect go through
 * a basic renderer with snapshot caching, and others through this one with snapshots off. Fills
 * that are a plain Color, or that have the quality resolution hint or a clipping, use the basic
 * fill; any other paint uses the clipped-context fill. Cache, uncache and invalidate are passed to
 * all three inner renderers as well as this one, so any state they keep on the shape stays in
 * step.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.Map;

public class OptimizedVisualShapeRenderer extends BasicVisualShapeRenderer {
	/**
	 * Each inner renderer is its own instance; the two basic ones differ only in the snapshot
	 * setting made in the constructor.
	 */
	BasicVisualShapeRenderer basicRenderer = new BasicVisualShapeRenderer();
	BasicVisualShapeRenderer basicRendererWithSnapshots = new BasicVisualShapeRenderer();
	ClippedContextVisualShapeRenderer clippedContextRenderer = new ClippedContextVisualShapeRenderer();

	public OptimizedVisualShapeRenderer() {
		basicRendererWithSnapshots.setSnapshotCachingEnabled(null, true);
		setSnapshotCachingEnabled(null, false);
	}

	@Override
	public void paint(Graphics2D g, VisualShape visualShape, Map<VisualComponentRenderer.RenderOption, Object> options)
	{
		// If an effect is active, use the snapshot-caching renderer
		if (visualShape.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive()) {
			basicRendererWithSnapshots.paint(g, visualShape, options);
		} else {
			super.paint(g, visualShape, options);
		}
	}

	@Override
	public void paintFill(Graphics2D g, VisualShape visualShape) {
		Paint fill = visualShape.getFill();
		Object resolutionHint = g.getRenderingHint(VisualComponent.KEY_RESOLUTION);
		boolean simpleFill = (fill instanceof Color) ||
				VisualComponent.VALUE_RESOLUTION_QUALITY.equals(resolutionHint) ||
				visualShape.getClipping() != null;
		if (simpleFill) {
			basicRenderer.paintFill(g, visualShape);
		} else {
			clippedContextRenderer.paintFill(g, visualShape);
		}

	}

	@Override
	public void cache(VisualShape visualShape) {
		super.cache(visualShape);
		basicRenderer.cache(visualShape);
		clippedContextRenderer.cache(visualShape);
		basicRendererWithSnapshots.cache(visualShape);
	}

	@Override
	public void uncache(VisualShape visualShape) {
		super.uncache(visualShape);
		basicRenderer.uncache(visualShape);
		clippedContextRenderer.uncache(visualShape);
		basicRendererWithSnapshots.uncache(visualShape);
	}

	@Override
	public void invalidate(VisualShape visualShape,
			Collection<VisualComponentRenderer.RendererProperty> attributes, boolean permanent)
	{
		super.invalidate(visualShape, attributes, permanent);
		basicRenderer.invalidate(visualShape, attributes, permanent);
		clippedContextRenderer.invalidate(visualShape, attributes, permanent);
		basicRendererWithSnapshots.invalidate(visualShape, attributes, permanent);
	}

	@Override
	public void paintStroke(Graphics2D g, VisualShape visualShape) {
		final Stroke stroke = visualShape.getStroke();
		g = (Graphics2D) g.create();
		g.transform(visualShape.getInverseTransform());

		if (visualShape.isStrokeActive() && stroke != null)
		{
			g.setPaint(visualShape.getStrokePaint());
			// Strokes other than plain BasicStroke are filled as outlines, except on SVG graphics
			if (!stroke.getClass().equals(BasicStroke.class) && g.getClass().getName().indexOf("SVG") == -1) {
				// A dashed BasicStroke subclass fills getStrokedShape() under an identity
				// transform, then restores the transform and returns, skipping the general outline
				// fill below.
				if (stroke instanceof BasicStroke) {
					BasicStroke b = (BasicStroke) stroke;
					float[] f = b.getDashArray();
					if (f != null) {
						AffineTransform t = g.getTransform();
						Shape outline = visualShape.getStrokedShape();
						g.setTransform(new AffineTransform());
						g.fill(outline);
						g.setTransform(t);
						return;
					}
				}

				Shape outline = visualShape.getStrokedShape(true);
				g.fill(outline);
			} else {
				Shape shape = visualShape.getOutline(false, false, false, null);
				g.setStroke(stroke);
				g.draw(shape);
			}
		}
	}
}
