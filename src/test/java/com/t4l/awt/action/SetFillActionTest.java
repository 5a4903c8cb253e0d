/*
 * Converts a solid red into a circular gradient with SetFillAction.setPaintType, then converts
 * that gradient into a radial one. Both must cover the same bounds, within 0.01 on each coordinate
 * and size.
 */
package com.t4l.awt.action;

import static org.junit.Assert.assertEquals;

import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class SetFillActionTest {
	/** A circular fill on a shape away from the origin turns into a radial fill over the same circle. */
	@Test
	public void circularFillTurnsRadialOverTheSameCircle() {
		// The 150x150 square is placed at (200, 100), off the origin, so the compared bounds carry
		// a non-zero offset.
		Rectangle2D bounds = new Rectangle2D.Double(200, 100, 150, 150);
		VisualShape shape = new VisualShape(bounds);
		CircularGradientPaintExt circular = (CircularGradientPaintExt) SetFillAction.setPaintType(Color.red, 2, shape, bounds);
		Rectangle2D circle = circular.getBounds();
		Rectangle2D radial = ((RadialGradientPaintExt) SetFillAction.setPaintType(circular, 3, shape, bounds)).getBounds();
		assertEquals(circle.getX(), radial.getX(), 0.01);
		assertEquals(circle.getY(), radial.getY(), 0.01);
		assertEquals(circle.getWidth(), radial.getWidth(), 0.01);
		assertEquals(circle.getHeight(), radial.getHeight(), 0.01);
	}
}
