/*
 * Each test after the shared start clicks a tool button on the paint tools sheet or adds a text
 * box, then sends synthetic mouse or key events to the canvas panel's content panel and polls for
 * the result. Page changes are detected by comparing the main image's ARGB pixels taken before and
 * after the action. The text test also paints the content panel offscreen and counts dark pixels
 * inside the box. The drag and pagePixels helpers read the frame set in start.
 */
package com.t4l.ib.pixie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.t4l.ProgramStart.call;
import static com.t4l.ProgramStart.waitFor;

import com.t4l.ProgramStart;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The drawing jobs of the paint sheet, the stamps and the text boxes, driven on the page of a
 * started Pixie the way a user's mouse and keys drive them.
 * The tests run in the order of their names, the text box last, so each tool starts on the page
 * image.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PixiePaintToolsTest {
  static PixieFrame frame;

  @BeforeClass
  public static void start() throws Exception {
    frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref",
        PixieFrame.class, 240000);
    // The canvas is polled for because the tests below read it straight away.
    waitFor(() -> frame.getVisualCanvasPanel() != null && frame.getCanvas() != null);
  }

  @Test
  public void crayonStrokePaintsThePage() throws Exception {
    int[] before = pagePixels();
    onEDT(() -> frame.paintToolsSheet.crayonButton.doClick());
    drag(100, 100, 300, 200);
    // The stroke may be painted later, so the page is polled until its pixels differ from the
    // snapshot.
    waitFor(() -> !Arrays.equals(before, pagePixels()));
  }

  @Test
  public void selectionToolDragMakesASelection() throws Exception {
    onEDT(() -> frame.paintToolsSheet.selectionButton.doClick());
    drag(50, 50, 200, 150);
    waitFor(() -> call(() -> VisualComponentControls.get(frame.getVisualCanvasPanel(),
        MarqueeListener.class).hasSelection()));
  }

  @Test
  public void smudgeOptionsHideTheTypeLabelWithTheBrushTypes() throws Exception {
    onEDT(() -> frame.paintToolsSheet.smudgeButton.doClick());
    // getComponents here gives rows of components; the first one of the first row is taken as the
    // options panel.
    JComponent options = call(() -> frame.paintToolsSheet.smudgeEditor.getComponents()[0][0]);
    waitFor(() -> call(options::isShowing));
    for (Component c : call(options::getComponents)) {
      // A component fails the test only if it is visible, is a JLabel and carries the localized
      // type label text.
      assertFalse("Type shown over no buttons",
          c.isVisible() && c instanceof JLabel && Strings.Get("PxBrushPainterEditor.typeLabel").equals(((JLabel) c).getText()));
    }
  }

  @Test
  public void stampToolClickStampsThePage() throws Exception {
    int[] before = pagePixels();
    onEDT(() -> frame.paintToolsSheet.sprayButton.doClick());
    // Start and end are the same point, so this is a press and release with ten drag events all at
    // one spot.
    drag(400, 300, 400, 300);
    waitFor(() -> !Arrays.equals(before, pagePixels()));
  }

  @Test
  public void typedTextShowsInANewTextBox() throws Exception {
    onEDT(() -> frame.addText());
    AtomicReference<VisualTextBox> box = new AtomicReference<VisualTextBox>();
    waitFor(() -> call(() -> {
      Object lead = frame.getVisualCanvasPanel().getSelectionModel().getLeadingSelection();
      if (lead instanceof VisualTextBox) box.set((VisualTextBox) lead);
      return box.get() != null;
    }));
    onEDT(() -> {
      JComponent c = frame.getVisualCanvasPanel().getContentPanel();
      for (char ch : "Hi".toCharArray()) {
        // KEY_TYPED events carry the character with VK_UNDEFINED as key code, as AWT requires for
        // that event type.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
            KeyEvent.VK_UNDEFINED, ch));
      }
    });
    waitFor(() -> call(() -> "Hi".equals(box.get().getText())));
    // the box's area on the screen shows dark text
    int dark = call(() -> {
      VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
      JComponent c = vcp.getContentPanel();
      BufferedImage shot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = shot.createGraphics();
      c.paint(g);
      g.dispose();
      Rectangle2D r = vcp.transformToScreen(box.get().getBounds());
      int n = 0;
      // The loops stop at the image's edges, and Math.max below clamps a negative start; with
      // r.getX() at -5, columns -5 to -1 all read column 0.
      for (int y = (int) r.getY(); y < r.getMaxY() && y < shot.getHeight(); y++) {
        for (int x = (int) r.getX(); x < r.getMaxX() && x < shot.getWidth(); x++) {
          Color p = new Color(shot.getRGB(Math.max(0, x), Math.max(0, y)));
          // A channel sum under 200 counts as dark; pure white sums to 765.
          if (p.getRed() + p.getGreen() + p.getBlue() < 200) n++;
        }
      }
      return n;
    });
    assertTrue("no text drawn in the box", dark > 20);
    assertEquals("Hi", box.get().getText());
  }

  /** Presses at one point of the page, drags to another and releases there. */
  static void drag(double x1, double y1, double x2, double y2) throws Exception {
    // The points are in page coordinates and are mapped to the content panel's screen coordinates
    // before dispatch.
    onEDT(() -> {
      VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
      Component c = vcp.getContentPanel();
      Point2D a = vcp.transformToScreen(new Point2D.Double(x1, y1));
      Point2D b = vcp.transformToScreen(new Point2D.Double(x2, y2));
      mouse(c, MouseEvent.MOUSE_ENTERED, a, 0);
      mouse(c, MouseEvent.MOUSE_PRESSED, a, InputEvent.BUTTON1_DOWN_MASK);
      // Ten drag events at evenly spaced points; for a drag from screen x 100 to 300, step 5 lands
      // at 200 and step 10 on the end point.
      for (int i = 1; i <= 10; i++) {
        Point2D p = new Point2D.Double(a.getX() + (b.getX() - a.getX()) * i / 10,
            a.getY() + (b.getY() - a.getY()) * i / 10);
        mouse(c, MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK);
      }
      mouse(c, MouseEvent.MOUSE_RELEASED, b, 0);
    });
  }

  static void mouse(Component c, int id, Point2D p, int modifiers) {
    // The button field is BUTTON1 only for press and release; enter and drag events carry
    // NOBUTTON, with the held button shown in the modifiers.
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers,
        (int) p.getX(), (int) p.getY(), 1, false,
        id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED ? MouseEvent.BUTTON1 : 0));
  }

  static int[] pagePixels() throws Exception {
    return call(() -> {
      // Reads the main image of the canvas as one ARGB int per pixel, row by row.
      VisualImage page = Pixie.getMainImage(frame.getCanvas());
      BufferedImage bi = page.getBufferedImage();
      return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
    });
  }

  static void onEDT(Runnable r) throws Exception {
    // invokeAndWait blocks until r has run on the event thread and wraps anything r throws in an
    // InvocationTargetException.
    SwingUtilities.invokeAndWait(r);
  }
}
