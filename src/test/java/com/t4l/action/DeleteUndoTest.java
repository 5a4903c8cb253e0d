package com.t4l.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

/** Edit > Delete of a picture, then Edit > Undo (and File > Save, Edit > Redo), as the frame performs them. */
public class DeleteUndoTest {
  @BeforeClass
  public static void preferences() {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  @Test
  public void undoBringsBackADeletedPicture() throws Exception {
    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)));
    VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
    page.add(picture);
    picture.getObjectAnimationSequence(); // created on first use, as painting and the animation editor do
    Pixie3Document doc = new Pixie3Document(page);
    // The count includes the picture, so after the delete the page holds one child fewer, and
    // after Undo the same number again.
    int count = page.getChildCount();

    ActionManager actions = delete(doc, picture);
    assertEquals(count - 1, page.getChildCount());

    actions.undo();
    // Undo returns before the picture is back, so this polls for up to about 10 s (100 sleeps of
    // 100 ms); the assertion then reports whatever count was reached.
    for (int i = 0; i < 100 && page.getChildCount() < count; i++) Thread.sleep(100);
    assertEquals(count, page.getChildCount());
    // The restored child sits at the last index, count - 1, where the picture was added, and its
    // class must be exactly VisualImage.
    assertSame(VisualImage.class, page.getChildAt(count - 1).getClass());
  }

  @Test
  public void aDeleteRedoneAfterTheSaveLeavesTheDocumentChanged() throws Exception {
    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)));
    VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
    page.add(picture);
    Pixie3Document doc = new Pixie3Document(page);

    ActionManager actions = delete(doc, picture);
    // Marking the save clears the dirty flag, so the true checked at the end comes from the Undo
    // and Redo that follow.
    actions.savePerformed();
    assertFalse(actions.isDirty());

    actions.undo();
    // Redo needs an undone action, so this waits until the Undo is counted before calling it; the
    // next loop waits until the Redo brings the undone count back to zero.
    for (int i = 0; i < 100 && actions.getUndoneActionCount() < 1; i++) Thread.sleep(100);
    actions.redo();
    for (int i = 0; i < 100 && actions.getUndoneActionCount() > 0; i++) Thread.sleep(100);
    actions.waitForActionsToFinish();
    assertTrue(actions.isDirty());
  }

  /** Deletes the picture from the document through an action manager as the frame sets it up. */
  private static ActionManager delete(Pixie3Document doc, VisualImage picture) throws Exception {
    // The editor is set on the manager before perform, so the RemoveAction has the document to
    // remove the picture from.
    ActionManager actions = new ActionManager(new LocalCollaborationGroup());
    actions.setDocumentEditor(new DocumentEditor.DummyDocumentEditor(doc.getDocument(), null,
        new SimpleSelectionModel(), actions, PreferenceManager.roaming, null, null, null));
    RemoveAction remove = new RemoveAction(actions.newActionContext(), new DocumentNode[] { picture });
    actions.perform(remove);
    // Blocks until this delete is done, so callers see the picture already gone when this returns.
    actions.waitForAction(remove.getActionID(), 10000);
    return actions;
  }
}
