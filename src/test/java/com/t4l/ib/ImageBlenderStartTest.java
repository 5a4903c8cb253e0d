/*
 * Starts ImageBlender once for the class and drives its frame through Swing calls to check that
 * the menu bar is built and that the Object menu's font item edits a text box. The font test opens
 * a blank 400 by 300 PNG, makes a text box with the text tool, and finds the font item and the
 * chooser by their localized labels. It checks what the chooser shows, then sets new values there
 * and waits for them on the selected box. Steps on Swing components run through SwingUtilities or
 * ProgramStart.call, and each wait polls with ProgramStart.waitFor.
 */
package com.t4l.ib;

import static com.t4l.ProgramStart.call;
import static com.t4l.ProgramStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.swing.FontComboBox;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageBlenderStartTest {
  /**
   * Shared by both tests and set once in start, before any test runs.
   */
  static ImageBlenderFrame frame;

  @BeforeClass
  public static void start() throws Exception {
    frame = ProgramStart.start(() -> ImageBlender.main(new String[0]),
        "ImageBlender Prefs.pref", ImageBlenderFrame.class, 240000);
  }

  /** The second application opens its frame after the trial choice. */
  @Test
  public void mainOpensTheFrameBehindTheTrial() throws Exception {
    assertTrue(frame.getJMenuBar().getMenuCount() > 0);
  }

  /**
   * Object > Font... on a text opens the chooser on the text's family and size; another family,
   * size 36 and bold chosen there are given to the text.
   */
  @Test
  public void theFontItemOpensOnTheTextAndSetsIt() throws Exception {
    File file = File.createTempFile("text", ".png");
    file.deleteOnExit();
    // The 400 pixel width is what the wait below checks to tell that the canvas now holds this
    // file.
    ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
    frame.open(file);
    waitFor(() -> call(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 400));
    // Firing the text tool's action leaves a new text box as the leading selection, which the next
    // wait picks up.
    SwingUtilities.invokeAndWait(() -> frame.actions.textTool.actionPerformed(
        new ActionEvent(frame.actions.textTool, ActionEvent.ACTION_PERFORMED, null)));
    AtomicReference<VisualTextBox> box = new AtomicReference<VisualTextBox>();
    waitFor(() -> call(() -> {
      Object lead = frame.getVisualCanvasPanel().getSelectionModel().getLeadingSelection();
      if (lead instanceof VisualTextBox) box.set((VisualTextBox) lead);
      return box.get() != null;
    }));
    SwingUtilities.invokeAndWait(() -> frame.setTextBoxEditing(box.get(), false));
    AtomicReference<JMenuItem> item = new AtomicReference<JMenuItem>();
    waitFor(() -> call(() -> {
      for (Component c : frame.getObjectMenu().getMenuComponents())
        if (c instanceof JMenuItem && Strings.Get("FontEditor.FontMenu").equals(((JMenuItem) c).getText()))
          item.set((JMenuItem) c);
      return item.get() != null;
    }));

    // Queued with invokeLater rather than invokeAndWait, so the test thread goes on to poll for
    // the chooser while the click is handled.
    SwingUtilities.invokeLater(item.get()::doClick);
    String boldText = Strings.Get("FontAttributeSetChooser.Bold");
    AtomicReference<AbstractButton> bold = new AtomicReference<AbstractButton>();
    waitFor(() -> call(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && ProgramStart.find(w, boldText) != null) bold.set(ProgramStart.find(w, boldText));
      return bold.get() != null;
    }));
    FontAttributeSetChooser chooser = (FontAttributeSetChooser) SwingUtilities.getAncestorOfClass(
        FontAttributeSetChooser.class, bold.get());
    AttributeSet shown = call(chooser::getAttributeSet);
    assertEquals(box.get().getFont().getFamily(), StyleConstants.getFontFamily(shown));
    // The font's float size is rounded because StyleConstants.getFontSize gives an int; a size of
    // 12.4 would compare as 12.
    assertEquals(Math.round(box.get().getFont().getSize2D()), StyleConstants.getFontSize(shown));

    SwingUtilities.invokeAndWait(() -> {
      // Only the chooser's direct children are searched for the size spinner and the family combo
      // box.
      for (Component c : chooser.getComponents()) {
        if (c instanceof JSpinner) ((JSpinner) c).setValue(36);
        if (c instanceof FontComboBox) ((FontComboBox) c).setSelectedFont("C059");
      }
      bold.get().doClick();
      ProgramStart.find(SwingUtilities.getWindowAncestor(chooser), Strings.Get("OK")).doClick();
    });
    // The font change may land later, so the leading selection is polled until its font has the
    // C059 family, size 36 and bold.
    waitFor(() -> call(() -> {
      Object lead = frame.getVisualCanvasPanel().getSelectionModel().getLeadingSelection();
      Font f = lead instanceof VisualTextBox ? ((VisualTextBox) lead).getFont() : null;
      return f != null && f.getFamily().equals("C059") && f.getSize2D() == 36f && f.isBold();
    }));
  }
}
