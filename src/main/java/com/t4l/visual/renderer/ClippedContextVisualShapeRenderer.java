package com.t4l.visual.renderer;

import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.geom.AreaX;
import com.t4l.geom.Clipper;
import com.t4l.geom.RectangleReader;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualShape;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

public class ClippedContextVisualShapeRenderer extends BasicVisualShapeRenderer {
	/**
	 * Rectangular clips take the faster rectangle clipper; other clips need a full area
	 * intersection.
	 */
	private Shape intersect(Shape shape, Shape clipping) {
		if (clipping == null) {
			return shape;
		}
		Rectangle2D r = RectangleReader.convert(clipping);
		Shape shape2;
		if (r != null) {
			shape2 = Clipper.clipToRect(shape, r);
		} else {
			AreaX intersectionArea = new AreaX(shape);
			AreaX clippingArea = new AreaX(clipping);
			intersectionArea.intersect(clippingArea);
			shape2 = intersectionArea;
		}
		return shape2;
	}

	@Override
	public void paintFill(Graphics2D g, VisualShape visualShape) {
		// Shapes with their own clipping use the plain fill; this buffered path runs only without
		// one.
		if (visualShape.getClipping() != null) {
			super.paintFill(g, visualShape);
		} else {
			Shape oldClip = g.getClip();
			AffineTransform oldTransform = g.getTransform();
			Paint fill = visualShape.getFill();
			Shape shape = visualShape.getUntransformedOutline(false);

			BufferedImage scratch = null;
			PaintContext context = null;
			try {
				// Restrict the outline to the current clip
				shape = intersect(shape, oldClip);

				// Get the graphics transformed to find out the size of the image
				shape = g.getTransform().createTransformedShape(shape);
				Rectangle b;
				try {
					b = MiscAWT.getBounds(shape, null, null).getBounds();
				} catch (EmptyShapeException e) {
					// If the outline is reduced to effectively nothing, do nothing.
					return;
				}

				// If the bounds are non-zero, proceed with painting the element.
				if (b.width != 0 && b.height != 0) {
					// Create the appropriate transform
					AffineTransform at = AffineTransform.getTranslateInstance(-b.x, -b.y);
					// Concatenating after the translation makes the device-space bounds corner
					// land at scratch pixel (0,0).
					at.concatenate(oldTransform);

					// Checkout a temporary buffer for painting on
					scratch = ImageUtilities.checkoutImage(b.width, b.height,
							2);

					// Create the paint context
					try {
						context = fill.createContext(scratch.getColorModel(), b, b, at, g
								.getRenderingHints());
					} catch (IllegalArgumentException iae) {
						// Errors like non-invertable matrix can be safely ignored.
						return;
					}

					// Get the raster. Paint it into the buffer.
					Raster r = context.getRaster(0, 0, scratch.getWidth(), scratch
							.getHeight());

					if (r.getWidth() == b.width && r.getHeight() == b.height) {
						scratch.getRaster().setDataElements(0, 0, r);
					} else {
						int[] intArray = new int[b.width * b.height];
						r.getDataElements(0, 0, b.width, b.height, intArray);
						scratch.getRaster().setDataElements(0, 0, b.width, b.height, intArray);
					}
					// An opaque stroke hides the fill's edges, so a graphics clip is enough and
					// the antialiased clearing can be skipped.
					boolean isStrokeCoveringEdges = isStrokeCoveringEdges(visualShape);

					// Clear the area outside the shape
					if (!isStrokeCoveringEdges) {
						Graphics2D g2 = scratch.createGraphics();
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						g2.setComposite(AlphaComposite.Clear);
						AreaX outside = new AreaX(new Rectangle(b.x, b.y, b.width, b.height));
						outside.subtract(shape);
						outside.transform(AffineTransform.getTranslateInstance(-b.x, -b.y));
						g2.fill(outside);
						g2.dispose();
					}

					// The scratch image is already in device space, so it is drawn with an
					// identity transform.
					g.setTransform(new AffineTransform());
					if (isStrokeCoveringEdges) {
						g.clip(shape);
					}
					g.drawImage(scratch, b.x, b.y, null);
				}
			} finally {
				// Checkin the image buffer
				ImageUtilities.checkinImage(scratch);
				if (context != null) {
					context.dispose();
				}
				// Restore of graphics transform and clip
				g.setTransform(oldTransform);
				g.setClip(oldClip);
			}
		}
	}

	private boolean isStrokeCoveringEdges(VisualShape visualShape) {
		return visualShape.isStrokeActive() && visualShape.getStrokePaint().getTransparency() == Transparency.OPAQUE &&
				visualShape.getClipping() == null;
	}
}
