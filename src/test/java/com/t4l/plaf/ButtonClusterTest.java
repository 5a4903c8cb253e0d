package com.t4l.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ButtonClusterTest {
  /** Only the outer corners of a cluster are rounded, so each button must know its place. */
  @Test
  public void marksEachButtonsPlace() {
    AbstractButton[] b = { new JButton("a"), new JButton("b"), new JButton("c") };
    // The cluster is one row of three, so the horizontal place runs first, middle, last.
    ButtonCluster.install(b, new SquareButtonUI(), false);
    assertEquals("first", b[0].getClientProperty(FilledButtonUI.HORIZONTAL_POSITION));
    assertEquals("middle", b[1].getClientProperty(FilledButtonUI.HORIZONTAL_POSITION));
    assertEquals("last", b[2].getClientProperty(FilledButtonUI.HORIZONTAL_POSITION));
    // In a single row each button is alone vertically; the middle one is checked here.
    assertEquals("only", b[1].getClientProperty(FilledButtonUI.VERTICAL_POSITION));
  }

  /** Enter typed on a focused button clicks it, as on the text style editor's Bold button. */
  @Test
  public void enterTypedOnAButtonClicksIt() throws Exception {
    JToggleButton b = new JToggleButton("B");
    // The UI is set and the key sent on the event thread, and invokeAndWait returns only when both
    // are done, so the selection can be read after it.
    SwingUtilities.invokeAndWait(() -> {
      b.setUI(new EmptyButtonUI(true));
      // KEY_TYPED carries the character '\n' with key code VK_UNDEFINED, so the UI has to act on
      // the typed character, not on a pressed key.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(b,
          new KeyEvent(b, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
    });
    assertTrue(b.isSelected());
  }
}
