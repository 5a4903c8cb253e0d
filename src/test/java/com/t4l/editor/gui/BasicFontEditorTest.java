package com.t4l.editor.gui;

import static com.t4l.ProgramStart.call;
import static org.junit.Assert.assertEquals;
import static com.t4l.ProgramStart.waitFor;

import com.t4l.ProgramStart;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.editors.PxFontEditor;
import com.t4l.visual.VisualTextBox;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class BasicFontEditorTest {
  /**
   * In a started Pixie, moving the size slider of the font editor that the inspector builds
   * gives the selected text box that size; choosing a font whose face name is not its family name
   * (C059 Roman) gives the box that font, and the font box goes on showing its family.
   */
  @Test
  public void sizeSliderAndFontBoxSetTheSelectedText() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref", PixieFrame.class,
        240000);
    ProgramStart.addText(frame);

    BasicFontEditor editor = call(() -> (BasicFontEditor)
        frame.getInspector().getEditorInspectorSheet().getEditors(PxFontEditor.class)[0]);
    // The slider is moved on the event dispatch thread, as Swing requires.
    SwingUtilities.invokeAndWait(() -> editor.getSizeSlider().getSlider().setFloatValue(100f));
    // the edit puts a changed copy of the box in its place, which stays selected
    waitFor(() -> call(() -> {
      Object lead = frame.getVisualCanvasPanel().getSelectionModel().getLeadingSelection();
      return lead instanceof VisualTextBox
          && Math.abs(((VisualTextBox) lead).getFont().getSize2D() - 100f) < 1f;
    }));

    SwingUtilities.invokeAndWait(() -> editor.comboBox.setSelectedFont("C059"));
    waitFor(() -> call(() -> {
      Object lead = frame.getVisualCanvasPanel().getSelectionModel().getLeadingSelection();
      return lead instanceof VisualTextBox && ((VisualTextBox) lead).getFont().getFamily().equals("C059");
    }));
    // Gives any later update of the font box time to run before its selection is read.
    Thread.sleep(1000);
    // The box shows the family name, not the face name.
    assertEquals("C059", call(() -> editor.comboBox.getSelectedItem()));
  }
}
