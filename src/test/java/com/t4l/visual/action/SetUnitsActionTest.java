/*
 * Records a fresh canvas's resolution, sets its units to inches with a SetUnitsAction through an
 * ActionManager, then undoes and polls until the resolution returns. The package-visible actionsOn
 * builds that manager over a LocalCollaborationGroup with a dummy document editor, and
 * ChangeGridActionTest reuses it.
 */
package com.t4l.visual.action;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.action.ActionManager;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.ib.pixie.Pixie;
import com.t4l.math.UnitConversion.Unit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

/** Canvas units set to inches, then Edit > Undo, as the frame performs them. */
public class SetUnitsActionTest {
  @BeforeClass
  public static void preferences() {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  @Test
  public void undoOfInchesBringsBackTheResolution() throws Exception {
    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)));
    Pixie3Document doc = new Pixie3Document(page);
    // The check after the undo compares against this recorded value, not against a fixed figure.
    double resolution = page.getResolution();

    ActionManager actions = actionsOn(doc);
    SetUnitsAction inches = new SetUnitsAction(actions.newActionContext(), new VisualCanvas[] { page }, Unit.INCHES);
    actions.perform(inches);
    actions.waitForAction(inches.getActionID(), 10000);

    actions.undo();
    // Polls every 100 ms, at most 100 times, until the resolution equals the recorded value
    // exactly; the assertion below uses the same exact comparison.
    for (int i = 0; i < 100 && page.getResolution() != resolution; i++) Thread.sleep(100);
    // A delta of 0 requires exactly the value recorded before the action.
    assertEquals(resolution, page.getResolution(), 0);
  }

  /** An action manager over the document, set up as the frame sets it up. */
  static ActionManager actionsOn(Pixie3Document doc) {
    ActionManager actions = new ActionManager(new LocalCollaborationGroup());
    // The editor is given the Pixie3Document's underlying document, a new selection model, this
    // same manager and PreferenceManager.roaming; its other arguments are null.
    actions.setDocumentEditor(new DocumentEditor.DummyDocumentEditor(doc.getDocument(), null,
        new SimpleSelectionModel(), actions, PreferenceManager.roaming, null, null, null));
    return actions;
  }
}
