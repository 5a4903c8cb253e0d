/*
 * Applies a TextRuleBehavior to a text box holding the 5-character Hello, with a limit of 10
 * characters and new bounds at (5,6) sized 100 by 50. The text must stay as it is and the box's x
 * must become 5.
 */
package com.t4l.visual.text;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualTextBox;

public class TextRuleBehaviorTest {
  @BeforeClass
  public static void preferences() {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  /** A limit of 10 characters keeps "Hello" as it is, and the new bounds are still set. */
  @Test
  public void limitLongerThanTheTextKeepsItAndSetsTheBounds() {
    VisualTextBox box = new VisualTextBox("Hello", false);
    TextRuleBehavior behavior = new TextRuleBehavior();
    behavior.setCharLimit(Integer.valueOf(10));
    behavior.setNewBounds(new Rectangle2D.Double(5, 6, 100, 50));
    behavior.apply(box);
    assertEquals("Hello", box.getText());
    // Only the x of the new bounds is compared, within 0.001.
    assertEquals(5, box.getBounds(false, false).getX(), 0.001);
  }
}
