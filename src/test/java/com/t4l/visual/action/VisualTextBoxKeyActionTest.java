package com.t4l.visual.action;

import static com.t4l.ProgramStart.call;
import static org.junit.Assert.assertEquals;

import com.t4l.ProgramStart;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.visual.VisualTextBox;

import javax.swing.text.SimpleAttributeSet;

import org.junit.Test;

public class VisualTextBoxKeyActionTest {
  /**
   * In a started Pixie, typing X over "bcd" of "abcdef" selected backwards (from 4 to 1) gives
   * "aXef", and Edit > Undo gives back "abcdef".
   */
  @Test
  public void typingOverABackwardsSelectionUndoes() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref", PixieFrame.class,
        240000);
    VisualTextBox box = ProgramStart.addText(frame);
    ActionManager am = frame.getDocumentEditor().getActionManager();
    Action typed = call(() -> {
      box.setEditing(true, false);
      box.setText("abcdef");
      box.setSelection(4, 1);
      Action a = new VisualTextBoxKeyAction(am.newActionContext(), box, "X", new SimpleAttributeSet());
      am.perform(a);
      return a;
    });
    am.waitForAction(typed.getActionID(), 10000);
    assertEquals("aXef", call(box::getText));
    call(() -> {
      am.undo();
      return null;
    });
    ProgramStart.waitFor(() -> call(() -> "abcdef".equals(box.getText())));
  }
}
