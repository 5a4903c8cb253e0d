/*
 * Paints a painter's in-progress work in place of its target image. While a scratch image exists
 * it draws that, then, for overlay or filter strokes, the scratch overlay with the last overlay
 * composite rule. Otherwise it draws the scratch layers' composite if any layers are pending. It
 * never reports containing a point and never handles events, so it only affects rendering.
 */
package com.t4l.ib.painttools;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Draws a painter's scratch image and overlay, or its pending scratch layers,
 * in place of the painter's target image on the canvas.
 */
public class PainterComponentControls extends VisualComponentControls {
	Painter painter;

	public PainterComponentControls(Painter painter) {
		super(null, null);
		this.painter = painter;
	}

	@Override
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	@Override
	public void eventWasConsumed(AWTEvent e) {
	}

	@Override
	public boolean paint(Graphics2D g, VisualComponent c,
		AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Holding the painter's monitor keeps these field reads consistent with any code that also
		// synchronizes on the painter.
		synchronized(painter) {
			if(c == painter.vi && painter.scratchImage != null) {

				// make a copy so that we don't need to restore its settings when
				// we're done
				g = (Graphics2D) g.create();
				try {
					VisualComponent.drawImage(g, painter.scratchImage,
						painter.vi.getBounds(), null);
					if((painter.paintMethod.equals(Painter.PaintMethod.OVERLAY) || 
							painter.paintMethod.equals(Painter.PaintMethod.FILTER))
							&& painter.scratchOverlay != null) {
						g.setComposite(AlphaComposite.getInstance(painter.lastOverlayCompositeRule));
						VisualComponent.drawImage(g, painter.scratchOverlay, painter.vi
								.getBounds(), null);
					}
				} finally {
					g.dispose();
				}

				return true;
			} else if(c == painter.vi && painter.scratchLayers.layers.size() > 0) {
				g = (Graphics2D) g.create();
				try {
					painter.scratchLayers.draw(painter.vi, g);
				} finally {
					g.dispose();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
		AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}
}
