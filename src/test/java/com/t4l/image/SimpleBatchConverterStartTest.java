package com.t4l.image;

import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;

import javax.swing.JFrame;

import org.junit.Test;

public class SimpleBatchConverterStartTest {
  /** The batch converter opens its window with the converter panel in it. */
  @Test
  public void mainOpensTheConverter() throws Exception {
    JFrame frame = ProgramStart.start(() -> SimpleBatchConverter.main(new String[0]), "Blue Armadillo.pref",
        JFrame.class, 120000);
    // The start test passes only if component 0 of the content pane is the converter panel itself.
    assertTrue(frame.getContentPane().getComponent(0) instanceof SimpleBatchConverter);
  }
}
