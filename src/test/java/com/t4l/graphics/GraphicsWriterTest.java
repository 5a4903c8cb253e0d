package com.t4l.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class GraphicsWriterTest {
	/**
	 * Converting a member to a group reads what it painted: a fill and an outline of one shape
	 * become one shape, text becomes shapes, and what the clip hides is left out.
	 */
	@Test
	public void recordsPaintingAsInstructions() {
		GraphicsWriter writer = new GraphicsWriter(false);
		Graphics2D g = new FlattenTextGraphics2D(writer, true);
		g.translate(10, 20);
		Rectangle r = new Rectangle(0, 0, 50, 40);
		g.setColor(Color.red);
		g.fill(r);
		g.setColor(Color.blue);
		g.draw(r);
		g.drawString("A", 5, 20);
		Graphics2D child = (Graphics2D) writer.create();
		// The clip at (1000, 1000) lies far from the 50x40 rectangle, so this fill is wholly
		// hidden.
		child.setClip(1000, 1000, 5, 5);
		child.fill(r);
		child.dispose();

		GraphicInstruction[] all = writer.getInstructions(false);
		// Unmerged, the fill, the outline, the text and the hidden fill make 4.
		assertEquals(4, all.length);
		GraphicInstruction[] visible = writer.getInstructions(true);
		// Here the fill and outline merge into one shape, and the clipped fill is left out.
		assertEquals(2, visible.length);
		BasicShapeInstruction shape = (BasicShapeInstruction) visible[0];
		assertEquals(Color.red, shape.getFillPaint());
		assertEquals(Color.blue, shape.getStrokePaint());
		assertEquals(new Rectangle2D.Float(0, 0, 50, 40), shape.getShape().getBounds2D());
		// The earlier translate of 10 stays in the instruction's transform, not in the shape's
		// bounds.
		assertEquals(10, shape.getTransform().getTranslateX(), 0);
		assertTrue(visible[1] instanceof FillInstruction);
	}
}
