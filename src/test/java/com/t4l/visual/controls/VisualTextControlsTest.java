package com.t4l.visual.controls;

import static com.t4l.ProgramStart.call;
import static com.t4l.ProgramStart.waitFor;
import static org.junit.Assert.assertEquals;

import com.t4l.ProgramStart;
import com.t4l.action.ActionManager;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.im.InputMethodRequests;
import java.text.AttributedString;
import java.text.CharacterIterator;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class VisualTextControlsTest {
  /**
   * In a started Pixie, while an input method composes "xy" after the first character of a text
   * box, the committed text the input method reads over the whole committed length is the box's
   * text as it was before composing.
   */
  @Test
  public void committedTextSkipsTheComposedRun() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref", PixieFrame.class,
        240000);
    VisualTextBox box = ProgramStart.addText(frame);
    String read = call(() -> {
      Component panel = frame.getVisualCanvasPanel().getContentPanel();
      InputMethodRequests requests = panel.getInputMethodRequests();
      InputMethodListener listener = (InputMethodListener) requests;
      listener.caretPositionChanged(new InputMethodEvent(panel, InputMethodEvent.CARET_POSITION_CHANGED, null, null));
      box.setText("Hello");
      box.setSelection(1, 1);
      listener.inputMethodTextChanged(new InputMethodEvent(panel, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
          new AttributedString("xy").getIterator(), 0, null, null));
      assertEquals("Hxyello", box.getText());
      CharacterIterator i = requests.getCommittedText(0, requests.getCommittedTextLength(), null);
      StringBuilder s = new StringBuilder();
      for (char c = i.first(); c != CharacterIterator.DONE; c = i.next())
        s.append(c);
      return s.toString();
    });
    assertEquals("Hello", read);
  }

  /**
   * In a started Pixie, an input method commits "ab" after the first character of "Hello", then
   * cancels that commit: the box shows "Hello" again, and two Undos (the cancel, then the commit)
   * leave "Hello" whole.
   */
  @Test
  public void undoAfterACancelledCommitKeepsTheText() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref", PixieFrame.class,
        240000);
    VisualTextBox box = ProgramStart.addText(frame);
    ActionManager am = frame.getDocumentEditor().getActionManager();
    Component panel = call(() -> frame.getVisualCanvasPanel().getContentPanel());
    InputMethodRequests requests = call(() -> panel.getInputMethodRequests());
    InputMethodListener listener = (InputMethodListener) requests;
    call(() -> {
      listener.caretPositionChanged(new InputMethodEvent(panel, InputMethodEvent.CARET_POSITION_CHANGED, null, null));
      box.setText("Hello");
      box.setSelection(1, 1);
      listener.inputMethodTextChanged(new InputMethodEvent(panel, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
          new AttributedString("ab").getIterator(), 2, null, null));
      return null;
    });
    waitFor(() -> "Habello".equals(call(() -> box.getText())));
    String cancelled = call(() -> {
      StringBuilder s = new StringBuilder();
      CharacterIterator i = requests.cancelLatestCommittedText(null);
      for (char c = i.first(); c != CharacterIterator.DONE; c = i.next())
        s.append(c);
      return s.toString();
    });
    assertEquals("ab", cancelled);
    waitFor(() -> "Hello".equals(call(() -> box.getText())));
    for (int k = 0; k < 2; k++) {
      int before = am.getUndoneActionCount();
      SwingUtilities.invokeAndWait(am::undo);
      waitFor(() -> am.getUndoneActionCount() != before);
      am.waitForActionsToFinish();
    }
    assertEquals("Hello", call(() -> box.getText()));
  }
}
