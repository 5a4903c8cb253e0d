package com.t4l.slideshow;

import com.t4l.ProgramStart;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SlideShowControlsTest {
  /**
   * A slide show from a folder of two pictures, changed by hand, as File > Show from folder starts
   * it: its control bar hides while the mouse rests and comes back when the mouse moves over the
   * slide.
   */
  @Test
  public void controlBarComesBackWhenTheMouseMoves() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref",
        PixieFrame.class, 240000);
    // the page comes up after the frame
    ProgramStart.waitFor(() -> frame.getVisualCanvasPanel() != null
        && frame.getVisualCanvasPanel().getCanvas() != null);
    File folder = new File(System.getProperty("java.io.tmpdir"), "slideshow-folder");
    folder.mkdirs();
    for (String name : new String[] { "one", "two" }) {
      BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bi.createGraphics();
      g.setColor(name.equals("one") ? Color.red : Color.blue);
      g.fillRect(0, 0, 64, 48);
      ImageIO.write(bi, "png", new File(folder, name + ".png"));
    }
    DisplayMode dm = SlideShow.getDefaultDisplayMode();
    VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings("SlideShowSettings.");
    settings.setDisplayMode(dm);
    settings.setChangingManually(true);
    SlideShow show = new SlideShow(frame,
        VCSSDialog.getSlides(folder, new Dimension(dm.getWidth(), dm.getHeight())), settings);
    show.start();
    try {
      Component controls = show.getComponent(0);
      ProgramStart.waitFor(() -> ProgramStart.call(() -> !controls.isShowing()));
      Robot robot = new Robot();
      for (int i = 1; i <= 4; i++) {
        robot.mouseMove(dm.getWidth() * i / 6, dm.getHeight() * i / 8);
        Thread.sleep(100);
      }
      ProgramStart.waitFor(() -> ProgramStart.call(() -> controls.isShowing()));
    } finally {
      ProgramStart.call(() -> {
        show.stop();
        return null;
      });
    }
  }
}
