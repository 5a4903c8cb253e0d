package com.t4l.ib.pixie;

import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;

import org.junit.Test;

public class PixieHEStartTest {
  /** The home edition opens its frame after the trial choice, as a home edition. */
  @Test
  public void mainOpensTheHomeEditionFrame() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> PixieHE.main(new String[0]), "Pixie Home Edition 2013 Prefs.pref",
        PixieFrame.class, 240000);
    // Passes only when starting through PixieHE.main leaves Pixie reporting the home edition.
    assertTrue(Pixie.isHE());
    assertTrue(frame.getJMenuBar().getMenuCount() > 0);
  }
}
