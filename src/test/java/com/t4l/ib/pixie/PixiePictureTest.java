/*
 * Starts Pixie once and exercises pictures placed on its page: a dropped PNG, pictures pasted from
 * code or through the paste shortcut, the effects panel's grayscale, rotation, a page flip,
 * shrinking and the text box bubble list. Tests find new pictures by snapshotting the canvas
 * members before an action and polling until a VisualImage outside that snapshot appears. Actions
 * on Swing or the canvas go through SwingUtilities.invokeAndWait, while results are polled from
 * the test thread with Thread.sleep and fixed try counts. The tests share one page, so members
 * added by earlier tests stay on it; the snapshots keep each test to what it added.
 */
package com.t4l.ib.pixie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.editor.GrowEditor;
import com.t4l.editor.gui.MultipanelTextBoxEditor;
import com.t4l.ib.pixie.editors.PxFlipEditor;
import com.t4l.ib.pixie.editors.PxRotatableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.dnd.DnDConstants;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pictures brought onto the page, and the effects panel applied to them. */
public class PixiePictureTest {
  /**
   * Shared by all tests and set once in start.
   */
  static PixieFrame frame;

  @BeforeClass
  public static void start() throws Exception {
    // After the frame, the canvas is polled for up to 600 tries of 100 ms, about a minute; the
    // loop ends without failing if it never appears.
    frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref",
        PixieFrame.class, 240000);
    // the page comes up after the frame
    for (int i = 0; i < 600 && (frame.getVisualCanvasPanel() == null
        || frame.getVisualCanvasPanel().getCanvas() == null); i++)
      Thread.sleep(100);
  }

  /** A yellow picture with a blue left half. */
  static BufferedImage picture() {
    // 120 by 80 RGB; columns 0 to 59 are blue and 60 to 119 yellow, so the tests can tell the
    // halves apart.
    BufferedImage bi = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(Color.yellow);
    g.fillRect(0, 0, 120, 80);
    g.setColor(Color.blue);
    g.fillRect(0, 0, 60, 80);
    g.dispose();
    return bi;
  }

  static List<VisualMember> members() {
    // Gives a fixed-size list view over the canvas's member array, used as the before-snapshot by
    // the tests.
    return Arrays.asList(frame.getVisualCanvasPanel().getCanvas().getMembers());
  }

  /** Waits for a picture on the page that was not among the given members. */
  static VisualImage waitForPicture(List<VisualMember> before) throws Exception {
    // Up to 200 tries of 100 ms, about 20 seconds; the first VisualImage not in before is
    // returned, matched with equals through contains.
    for (int i = 0; i < 200; i++) {
      for (VisualMember m : members()) {
        if (m instanceof VisualImage && !before.contains(m))
          return (VisualImage) m;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no picture came onto the page");
  }

  /** A picture file dropped on the page is read and placed on it as a picture. */
  @Test
  public void aDroppedFileBecomesAPictureOnThePage() throws Exception {
    File file = File.createTempFile("dropped", ".png");
    file.deleteOnExit();
    ImageIO.write(picture(), "png", file);
    DroppableVisualCanvasPanel panel = (DroppableVisualCanvasPanel) frame.getVisualCanvasPanel();
    List<VisualMember> before = members();

    // The file is handed over as the dropped object at panel point (100, 100) with a copy action,
    // with no real drag gesture.
    panel.dropAtPoint(new Object[] { file }, new Point(100, 100), DnDConstants.ACTION_COPY, null);

    BufferedImage bi = waitForPicture(before).getBufferedImage();
    assertEquals(120, bi.getWidth());
    // ORing with 0xff000000 sets alpha to opaque so only the colour is compared; x 10 is in the
    // blue half and x 110 in the yellow half.
    assertEquals(Color.blue.getRGB(), bi.getRGB(10, 40) | 0xff000000);
    assertEquals(Color.yellow.getRGB(), bi.getRGB(110, 40) | 0xff000000);
  }

  /** A pasted picture is selected, and Grayscale applied from the effects panel turns it gray. */
  @Test
  public void theEffectsPanelTurnsThePastedPictureGray() throws Exception {
    List<VisualMember> before = members();
    SwingUtilities.invokeAndWait(() -> frame.pasteObjects(new Object[] { picture() }));
    VisualImage pasted = waitForPicture(before);
    assertTrue(Arrays.asList(frame.getSelectionModel().getSelection()).contains(pasted));

    AtomicReference<AbstractButton> apply = new AtomicReference<AbstractButton>();
    SwingUtilities.invokeAndWait(() -> {
      // The effects panel is built here on the frame's document manager and selection rather than
      // taken from a window.
      PixieEffectsPanel effects = new PixieEffectsPanel(frame, frame.getDocumentManager(),
          frame.getSelectionModel());
      JList list = find(effects, JList.class, null);
      ListModel model = list.getModel();
      for (int i = 0; i < model.getSize(); i++) {
        // The list's items are components, chosen by their component name.
        if ("fxGrayscale".equals(((Component) model.getElementAt(i)).getName()))
          list.setSelectedIndex(i);
      }
      apply.set(find(effects, AbstractButton.class, Strings.Get("ImageBlenderEffectsPanel.Apply")));
      apply.get().doClick();
    });

    // Polled for about 20 seconds at x 108 of a 120 wide picture, inside the yellow half; once
    // red, green and blue match, that point must be lighter than 128.
    for (int i = 0; i < 200; i++) {
      BufferedImage bi = pasted.getBufferedImage();
      Color c = new Color(bi.getRGB(bi.getWidth() * 9 / 10, bi.getHeight() / 2));
      if (c.getRed() == c.getGreen() && c.getGreen() == c.getBlue()) {
        assertTrue(c.getRed() > 128);
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the picture did not turn gray");
  }

  /** A picture turned clockwise keeps its centre, and its bounds turn a quarter. */
  @Test
  public void aPictureRotatedClockwiseTurnsInPlace() throws Exception {
    List<VisualMember> before = members();
    SwingUtilities.invokeAndWait(() -> frame.pasteObjects(new Object[] { picture() }));
    VisualImage pasted = waitForPicture(before);
    Rectangle2D b = pasted.getBounds();
    // The rotation is run from a new rotate editor made on the frame.
    SwingUtilities.invokeAndWait(() -> new PxRotatableEditor(frame).rotateClockwise());
    // Polls for up to 100 tries of 100 ms until the bounds change, then checks them either way.
    for (int i = 0; i < 100 && pasted.getBounds().equals(b); i++)
      Thread.sleep(100);
    Rectangle2D r = pasted.getBounds();
    assertEquals(b.getCenterX(), r.getCenterX(), 1);
    assertEquals(b.getCenterY(), r.getCenterY(), 1);
    // Width and height swap within a pixel: 120 by 80 bounds must become 80 by 120 about the same
    // centre.
    assertEquals(b.getHeight(), r.getWidth(), 1);
    assertEquals(b.getWidth(), r.getHeight(), 1);
  }

  /** Flipping the page with its picture selected mirrors a text box's place on the page. */
  @Test
  public void aTextBoxMovesWithTheFlippedPage() throws Exception {
    VisualCanvas canvas = frame.getVisualCanvasPanel().getCanvas();
    VisualTextBox text = new VisualTextBox("Hello", false);
    // Placed 30 right and 20 down from the page origin; then the main page image, not the text, is
    // made the selection.
    text.setTransform(AffineTransform.getTranslateInstance(30, 20));
    SwingUtilities.invokeAndWait(() -> {
      canvas.add(text);
      frame.getSelectionModel().setSelection(new DocumentNode[] { Pixie.getMainImage(canvas) });
    });
    Rectangle2D b = text.getBounds();
    SwingUtilities.invokeAndWait(() -> new PxFlipEditor(frame).flipHorizontal());
    for (int i = 0; i < 100 && text.getBounds().equals(b); i++)
      Thread.sleep(100);
    // A horizontal flip mirrors the centre across the page width; on an 800 wide page a centre at
    // x 50 would move to 750, while y stays put.
    assertEquals(canvas.getWidth() - b.getCenterX(), text.getBounds().getCenterX(), 1);
    assertEquals(b.getCenterY(), text.getBounds().getCenterY(), 1);
  }

  /**
   * Shrinking two pictures shrinks the wide one even when the other, pasted 13 pixels wide, is
   * too narrow to shrink and comes first.
   */
  @Test
  public void shrinkingTwoPicturesShrinksTheOneThatCanShrink() throws Exception {
    List<VisualMember> before = members();
    // The narrow picture is pasted first so it comes first in the selection given to
    // decreaseSelectionSize.
    SwingUtilities.invokeAndWait(() -> frame.pasteObjects(new Object[] {
        new BufferedImage(20, 200, BufferedImage.TYPE_INT_RGB) }));
    VisualImage narrow = waitForPicture(before);
    before = members();
    SwingUtilities.invokeAndWait(() -> frame.pasteObjects(new Object[] { picture() }));
    VisualImage large = waitForPicture(before);
    Rectangle2D b = large.getBounds();
    SwingUtilities.invokeAndWait(() -> {
      frame.getSelectionModel().setSelection(new DocumentNode[] { narrow, large });
      GrowEditor.decreaseSelectionSize(frame);
    });
    for (int i = 0; i < 100 && large.getBounds().equals(b); i++)
      Thread.sleep(100);
    // The wide picture must end at nine tenths of its width within a pixel; bounds 120 wide would
    // become 108.
    assertEquals(b.getWidth() * 0.9, large.getBounds().getWidth(), 1);
  }

  /** Ctrl+V (the menu shortcut key with V) pastes the clipboard's picture, as Edit > Paste does. */
  @Test
  public void theShortcutKeyPastesThePicture() throws Exception {
    List<VisualMember> before = members();
    // The picture is placed in ClipboardManager's static field directly rather than on the system
    // clipboard.
    ClipboardManager.javaObjects = picture();
    // processKeyBindings runs the key bindings for a KEY_PRESSED of V with the platform menu
    // shortcut mask, sent as if from the canvas panel.
    SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(
        frame.getVisualCanvasPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
        java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_V, 'v')));
    assertEquals(120, waitForPicture(before).getBufferedImage().getWidth());
  }

  /**
   * The Bubble row's Edit button shows the bubble list: each cell is a picture of its bubble with
   * no number, and choosing two cells in turn gives the text each one's bubble.
   */
  @Test
  public void theBubbleListShowsPicturesAndSetsTheBubble() throws Exception {
    List<VisualMember> before = members();
    SwingUtilities.invokeAndWait(frame::addText);
    AtomicReference<JList> list = new AtomicReference<JList>();
    // Each pass, up to 200 passes of 100 ms, clicks the Edit button on the Bubble row and looks
    // for a showing list with the bubble cell renderer; the click repeats until the list appears.
    for (int i = 0; i < 200 && list.get() == null; i++) {
      Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> {
        // An Edit button belongs to the Bubble row when its vertical centre on screen is within 10
        // pixels of the label's.
        for (Component label : all(frame))
          if (label instanceof JLabel && label.isShowing()
              && Strings.Get("PixieTextBoxEditor.BubbleCheckBox").equals(((JLabel) label).getText()))
            for (Component edit : all(frame))
              if (edit instanceof AbstractButton && edit.isShowing()
                  && Strings.Get("PixieTextBoxEditor.EditButton").equals(((AbstractButton) edit).getText())
                  && Math.abs(edit.getLocationOnScreen().y + edit.getHeight() / 2
                      - label.getLocationOnScreen().y - label.getHeight() / 2) < 10)
                ((AbstractButton) edit).doClick();
        for (Component l : all(frame))
          if (l.isShowing() && l instanceof JList
              && ((JList) l).getCellRenderer() instanceof MultipanelTextBoxEditor.VisualMemberListCellRenderer)
            list.set((JList) l);
      });
    }
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < list.get().getModel().getSize(); i++) {
        // Each cell is rendered unselected and without focus, and must be a JLabel with an icon
        // and empty text.
        JLabel cell = (JLabel) list.get().getCellRenderer().getListCellRendererComponent(list.get(),
            list.get().getModel().getElementAt(i), i, false, false);
        assertTrue(cell.getIcon() != null && cell.getText().isEmpty());
      }
    });
    for (int index : new int[] { 0, 3 }) {
      // Cells 0 and 3 are tried; each list element is an Integer packed bubble type, compared by
      // hasBubble.
      int type = (Integer) list.get().getModel().getElementAt(index);
      SwingUtilities.invokeAndWait(() -> list.get().setSelectedIndex(index));
      // Polls up to 10 seconds for a new bubble of that packed type.
      for (int i = 0; i < 100 && !hasBubble(before, type); i++)
        Thread.sleep(100);
      assertTrue(hasBubble(before, type));
    }
  }

  /** Whether a bubble of this packed type, not among the given members, is on the page. */
  static boolean hasBubble(List<VisualMember> before, int type) {
    // The bubble type is shifted above the anchor type's low eight bits; bubble type 2 with anchor
    // 1 packs to 0x201, which is 513.
    return members().stream().anyMatch(m -> !before.contains(m) && m instanceof VisualBubble
        && ((((VisualBubble) m).getBubbleType() << 8) | ((VisualBubble) m).getAnchorType()) == type);
  }

  /** All components inside c. */
  static List<Component> all(Container c) {
    // Depth first: each child is listed before its own descendants.
    List<Component> found = new ArrayList<Component>();
    for (Component child : c.getComponents()) {
      found.add(child);
      if (child instanceof Container)
        found.addAll(all((Container) child));
    }
    return found;
  }

  static <T> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      // When text is given, a match is cast to AbstractButton, so type must then be AbstractButton
      // or a subtype; with null text any instance of type matches.
      if (type.isInstance(child)
          && (text == null || text.equals(((AbstractButton) child).getText())))
        return type.cast(child);
      // The first match in depth-first order is returned, or null if there is none.
      if (child instanceof Container) {
        T t = find((Container) child, type, text);
        if (t != null)
          return t;
      }
    }
    return null;
  }
}
