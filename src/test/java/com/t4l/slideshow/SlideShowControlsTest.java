package com.t4l.slideshow;

import com.t4l.ProgramStart;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class SlideShowControlsTest {
  static PixieFrame frame;

  /** Pixie starts once in a test JVM, so the cases share it. */
  static PixieFrame pixie() throws Exception {
    // Started on first use and kept in a static field, so later tests get the same frame.
    if (frame == null)
      frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref",
          PixieFrame.class, 240000);
    return frame;
  }

  /** A folder of two pictures, as slides of the screen's size. */
  static Slide[] twoPictures(DisplayMode dm) throws Exception {
    // The folder is fixed under the temp directory, and both pictures are rewritten on every call,
    // so repeated runs see the same two files.
    File folder = new File(System.getProperty("java.io.tmpdir"), "slideshow-folder");
    folder.mkdirs();
    for (String name : new String[] { "one", "two" }) {
      BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bi.createGraphics();
      // The two slides differ in colour so they can be told apart.
      g.setColor(name.equals("one") ? Color.red : Color.blue);
      g.fillRect(0, 0, 64, 48);
      ImageIO.write(bi, "png", new File(folder, name + ".png"));
    }
    // The slides are sized to the display mode the show runs in.
    return VCSSDialog.getSlides(folder, new Dimension(dm.getWidth(), dm.getHeight()));
  }

  /**
   * A slide show from a folder of two pictures, changed by hand, as File > Show from folder starts
   * it: its control bar hides while the mouse rests and comes back when the mouse moves over the
   * slide.
   */
  @Test
  public void controlBarComesBackWhenTheMouseMoves() throws Exception {
    PixieFrame frame = pixie();
    // the page comes up after the frame
    ProgramStart.waitFor(() -> frame.getVisualCanvasPanel() != null
        && frame.getVisualCanvasPanel().getCanvas() != null);
    DisplayMode dm = SlideShow.getDefaultDisplayMode();
    VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings("SlideShowSettings.");
    settings.setDisplayMode(dm);
    settings.setChangingManually(true);
    SlideShow show = new SlideShow(frame, twoPictures(dm), settings);
    show.start();
    try {
      // The show's first child is taken as its control bar.
      Component controls = show.getComponent(0);
      // The bar has to hide first; if it never hid, seeing it come back would prove nothing.
      ProgramStart.waitFor(() -> ProgramStart.call(() -> !controls.isShowing()));
      Robot robot = new Robot();
      // Four steps along a diagonal, 100 ms apart, give the show several moves over the slide
      // instead of one jump.
      for (int i = 1; i <= 4; i++) {
        robot.mouseMove(dm.getWidth() * i / 6, dm.getHeight() * i / 8);
        Thread.sleep(100);
      }
      ProgramStart.waitFor(() -> ProgramStart.call(() -> controls.isShowing()));
    } finally {
      // The show is stopped even when an assert fails, so the next test does not start under a
      // running show.
      ProgramStart.call(() -> {
        show.stop();
        return null;
      });
    }
  }

  /**
   * A slide show of two pictures that changes slides by itself, paused with the pause button of
   * its control bar, stays on the slide it shows.
   */
  @Test
  public void pauseButtonHoldsTheSlide() throws Exception {
    PixieFrame frame = pixie();
    DisplayMode dm = SlideShow.getDefaultDisplayMode();
    VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings("SlideShowSettings.");
    settings.setDisplayMode(dm);
    settings.setChangingManually(false);
    // One-second slides make a change within the 4 s wait certain if the pause does not hold.
    settings.setDefaultSlideDurationInSecs(1);
    SlideShow show = new SlideShow(frame, twoPictures(dm), settings);
    show.start();
    try {
      // Pausing before the first slide is shown would leave no slide to hold.
      ProgramStart.waitFor(() -> show.displayedCanvasIndex == 0);
      // The pause button is found by its localized tooltip, not by its place in the bar.
      String pause = new LocalizedString.Basic("Pixie.fullscreen.pause").getLocalizedText();
      AbstractButton button = null;
      for (Component c : ((Container) show.getComponent(0)).getComponents()) {
        if (c instanceof AbstractButton && pause.equals(((AbstractButton) c).getToolTipText()))
          button = (AbstractButton) c;
      }
      Assert.assertNotNull("the control bar has a pause button", button);
      AbstractButton pauseButton = button;
      ProgramStart.call(() -> {
        pauseButton.doClick();
        return null;
      });
      Thread.sleep(4000);
      // requestedCanvasIndex is checked rather than the displayed index, so a change that was
      // asked for but not yet shown also fails the test.
      Assert.assertEquals(0, show.requestedCanvasIndex);
    } finally {
      ProgramStart.call(() -> {
        show.stop();
        return null;
      });
    }
  }

  /** Settings written and read back as Java objects tell a listener of a change. */
  @Test
  public void settingsReadAsObjectsTellListeners() throws Exception {
    pixie(); // the program reads its configuration first
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new VisualCanvasSlideShowSettings((Element) null, null));
    }
    VisualCanvasSlideShowSettings settings = (VisualCanvasSlideShowSettings) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
    // The listener is added after reading, so the read copy itself has to notify.
    settings.addPropertyChangeListener(events::add);
    settings.setLooping(!settings.isLooping());
    // Exactly one event is expected; no event and a doubled event both fail.
    Assert.assertEquals(events.toString(), 1, events.size());
  }
}
