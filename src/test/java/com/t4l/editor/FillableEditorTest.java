package com.t4l.editor;

import static com.t4l.ProgramStart.call;
import static com.t4l.ProgramStart.waitFor;

import com.t4l.ProgramStart;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;

import org.junit.Test;

public class FillableEditorTest {
  /** In a started Pixie, a fill editor made for the open document is refreshed when the workspace mode changes. */
  @Test
  public void modeChangeRefreshesTheEditor() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref", PixieFrame.class,
        240000);
    waitFor(() -> call(() -> frame.getVisualCanvasPanel() != null && frame.getCanvas() != null));
    AtomicInteger updates = new AtomicInteger();
    call(() -> {
      // the document's listener slot is cleared, so the new editor binds its own, as the first editor did
      frame.getDocumentEditor().set("fillableEditor.DocumentEditor.listener", null);
      return new FillableEditor(frame, false) {
        @Override
        public JComponent[][] getComponents() {
          return new JComponent[][] { new JComponent[0] };
        }

        @Override
        public void updateComponents() {
          updates.incrementAndGet();
        }
      };
    });
    updates.set(0);
    call(() -> { frame.getVisualCanvasPanel().setMode(VisualCanvasPanel.MOVE_MODE); return null; });
    waitFor(() -> updates.get() > 0);
  }
}
