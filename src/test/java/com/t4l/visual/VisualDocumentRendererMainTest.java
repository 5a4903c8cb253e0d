package com.t4l.visual;

import static org.junit.Assert.assertEquals;

import com.t4l.ProgramStart;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.Test;

/** Its own class, so that its JVM has no preferences before the renderer's main. */
public class VisualDocumentRendererMainTest {
  /** The renderer's main, given a document the main application saves, shows its first page. */
  @Test
  public void mainShowsTheFirstPageOfAChosenDocument() throws Exception {
    Thread main = new Thread(() -> VisualDocumentRenderer.main(new String[0]), "main of the renderer");
    // The thread is a daemon, so a main still running does not keep the JVM alive.
    main.setDaemon(true);
    main.start();
    // main stops at its file dialog, so the test waits until the dialog shows.
    ProgramStart.waitFor(() -> fileDialog() != null);

    // the preferences the main initialized are the ones the pages are made with
    File file = VisualDocumentRendererTest.savedDocument();

    ProgramStart.call(() -> {
      FileDialog fd = fileDialog();
      fd.setDirectory(file.getParent() + File.separator);
      fd.setFile(file.getName());
      // Hiding the dialog ends its modal show, and main then reads the directory and file set just
      // above.
      fd.setVisible(false);
      return null;
    });
    // The frame is matched by its title and a filled content pane, so a frame still being built is
    // skipped.
    ProgramStart.waitFor(() -> frame() != null);
    BufferedImage image = ProgramStart.call(() -> {
      JComponent c = (JComponent) frame().getContentPane().getComponent(0);
      BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = bi.createGraphics();
      c.paint(g2);
      g2.dispose();
      return bi;
    });
    // The first page is 200 × 100, and its lower right corner is red.
    assertEquals(200, image.getWidth());
    assertEquals(100, image.getHeight());
    Color drawn = new Color(image.getRGB(195, 95));
    assertEquals(Color.RED.getRed(), drawn.getRed(), 4);
    assertEquals(0, drawn.getGreen(), 4);
  }

  private static FileDialog fileDialog() {
    for (Window w : Window.getWindows()) {
      // Only a dialog that is showing counts.
      if (w instanceof FileDialog && w.isShowing()) return (FileDialog) w;
    }
    return null;
  }

  private static JFrame frame() {
    for (Frame f : Frame.getFrames()) {
      if (f instanceof JFrame && f.isShowing() && "Test".equals(f.getTitle())
          && ((JFrame) f).getContentPane().getComponentCount() > 0) return (JFrame) f;
    }
    return null;
  }
}
