/*
 * Starts Pixie and adds a text box. The inspector's text box editor then sets a red stroke while
 * the selection holds a new group containing a clone of that box. There is no assertion: the test
 * passes as long as doStrokeFill returns inside ProgramStart.call without throwing.
 */
package com.t4l.editor;

import static com.t4l.ProgramStart.call;

import com.t4l.ProgramStart;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.editors.PixieTextBoxEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;

import org.junit.Test;

public class TextBoxEditorTest {
  /** In a started Pixie, a stroke colour set on a selected group that holds a plain text box is set. */
  @Test
  public void strokeColourOnAGroupWithATextBox() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref", PixieFrame.class,
        240000);
    VisualTextBox box = ProgramStart.addText(frame);

    TextBoxEditor editor = call(() -> (TextBoxEditor)
        frame.getInspector().getEditorInspectorSheet().getEditors(PixieTextBoxEditor.class)[0]);
    call(() -> {
      // The group is built from a clone of the box, so the box that addText placed is not moved
      // into it.
      VisualGroup group = (VisualGroup) VisualGroup.factory.createGroup(
          new VisualMember[] { (VisualMember) box.cloneNode() });
      frame.getSelectionModel().setSelection(new DocumentNode[] { group });
      editor.doStrokeFill(Color.red, null);
      return null;
    });
  }
}
