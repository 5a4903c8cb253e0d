package com.t4l.ib;

import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;

import org.junit.Test;

public class ImageBlenderStartTest {
  /** The second application opens its frame after the trial choice. */
  @Test
  public void mainOpensTheFrameBehindTheTrial() throws Exception {
    ImageBlenderFrame frame = ProgramStart.start(() -> ImageBlender.main(new String[0]),
        "ImageBlender Prefs.pref", ImageBlenderFrame.class, 240000);
    assertTrue(frame.getJMenuBar().getMenuCount() > 0);
  }
}
