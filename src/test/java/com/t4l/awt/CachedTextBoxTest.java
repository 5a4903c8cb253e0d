package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

public class CachedTextBoxTest {
	/** A box made taller after its wrapped text was cut off shows the lines that now fit. */
	@Test
	public void aTallerBoxShowsTheLinesThatNowFit() {
		SimpleTextBox box = new SimpleTextBox("Dialog", 12, "one two three four", Color.black, false);
		box.setBounds(0, 0, 50, 20);
		// At 12 points only part of the wrapped lines fit in a box 20 high.
		int cut = box.getLayouts(TextBox.SelectionBehavior.IGNORE).length;
		box.setBounds(0, 0, 50, 400);
		// A box made tall from the start gives the line count to expect, with no layout kept from
		// a short size.
		SimpleTextBox tall = new SimpleTextBox("Dialog", 12, "one two three four", Color.black, false);
		tall.setBounds(0, 0, 50, 400);
		int all = tall.getLayouts(TextBox.SelectionBehavior.IGNORE).length;
		assertTrue(cut < all);
		// The resized box must lay out as many lines as the fresh one.
		assertEquals(all, box.getLayouts(TextBox.SelectionBehavior.IGNORE).length);
	}
}
