package com.t4l.plaf;

import static org.junit.Assert.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.junit.Test;

public class ButtonClusterTest {
  /** Only the outer corners of a cluster are rounded, so each button must know its place. */
  @Test
  public void marksEachButtonsPlace() {
    AbstractButton[] b = { new JButton("a"), new JButton("b"), new JButton("c") };
    ButtonCluster.install(b, new SquareButtonUI(), false);
    assertEquals("first", b[0].getClientProperty(FilledButtonUI.HORIZONTAL_POSITION));
    assertEquals("middle", b[1].getClientProperty(FilledButtonUI.HORIZONTAL_POSITION));
    assertEquals("last", b[2].getClientProperty(FilledButtonUI.HORIZONTAL_POSITION));
    assertEquals("only", b[1].getClientProperty(FilledButtonUI.VERTICAL_POSITION));
  }
}
