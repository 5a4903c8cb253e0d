/*
 * Checks that setStrokeDash replaces a WaveStroke's dash pattern while keeping the stroke a
 * WaveStroke.
 */
package com.t4l.awt.action;

import static org.junit.Assert.assertArrayEquals;

import com.t4l.awt.WaveStroke;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class SetStrokeActionTest {
	/** A dashed wavy line takes a new dash and stays wavy. */
	@Test
	public void aDashedWaveTakesANewDash() throws Exception {
		VisualShape shape = new VisualShape(new Rectangle2D.Double(0, 0, 50, 50));
		// The shape starts with a wavy stroke dashed {3, 3}.
		shape.setStroke(new WaveStroke(2, 12, 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, new float[] { 3, 3 }, 0));
		SetStrokeAction.setStrokeDash(new float[] { 8, 4 }, shape);
		// The cast fails unless the new stroke is still a WaveStroke.
		assertArrayEquals(new float[] { 8, 4 }, ((WaveStroke) shape.getStroke()).getDashArray(), 0f);
	}
}
