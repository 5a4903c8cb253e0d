/*
 * Starts a canvas with guide snapping on and grid snapping off. It performs an auto-align
 * ChangeGridAction through an ActionManager built as in SetUnitsActionTest, then undoes it. Grid
 * snap must be on after the action, and both flags must be back at their starting values after the
 * undo.
 */
package com.t4l.visual.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.action.ActionManager;
import com.t4l.awt.Guides;
import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

/** Auto-align turned on, then Edit > Undo, as the frame performs them. */
public class ChangeGridActionTest {
  @BeforeClass
  public static void preferences() {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  @Test
  public void undoOfAutoAlignBringsBackGuideSnapOnAndGridSnapOff() throws Exception {
    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)));
    Pixie3Document doc = new Pixie3Document(page);
    Guides guides = page.getGuides();
    guides.setGuideSnapOn(true);
    guides.setGridSnapOn(false);

    ActionManager actions = SetUnitsActionTest.actionsOn(doc);
    ChangeGridAction autoAlign = new ChangeGridAction(actions.newActionContext(), page,
        ChangeGridAction.TYPE_CHANGE_AUTOALIGN, true);
    actions.perform(autoAlign);
    // Blocks for up to 10 seconds until the action finishes, before its effect is read.
    actions.waitForAction(autoAlign.getActionID(), 10000);
    assertTrue(guides.isGridSnapOn());

    actions.undo();
    // Waits for the undo by polling the grid flag every 100 ms, at most 100 times or about 10
    // seconds, and stops as soon as the flag turns off.
    for (int i = 0; i < 100 && guides.isGridSnapOn(); i++) Thread.sleep(100);
    assertFalse(guides.isGridSnapOn());
    // The guide flag must come back to true along with the grid flag turning off.
    assertTrue(guides.isGuideSnapOn());
  }
}
