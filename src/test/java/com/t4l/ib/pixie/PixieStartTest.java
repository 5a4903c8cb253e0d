package com.t4l.ib.pixie;

import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;

import org.junit.Test;

public class PixieStartTest {
  /** The main application opens its frame with its menus after the trial choice. */
  @Test
  public void mainOpensTheFrameBehindTheTrial() throws Exception {
    // Passes the preferences file name and the frame class that starting Pixie is expected to
    // yield, with a wait limit of 240000.
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref",
        PixieFrame.class, 240000);
    // A frame with at least one menu shows the start went past the trial choice.
    assertTrue(frame.getJMenuBar().getMenuCount() > 0);
  }
}
