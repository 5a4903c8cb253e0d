package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import com.t4l.prefs.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class StyledTextBoxTest {
	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
	}

	/** Letters typed over text selected from right to left take that text's place. */
	@Test
	public void typingOverABackwardSelectionReplacesIt() throws Exception {
		StyledTextBox box = new StyledTextBox();
		box.setText("hello big world");
		// The selection runs from 9 back to 6 and covers "big".
		box.setSelection(9, 6);
		box.insert('X');
		// The second letter goes after the first instead of replacing it.
		box.insert('Y');
		assertEquals("hello XY world", box.getText());
	}
}
