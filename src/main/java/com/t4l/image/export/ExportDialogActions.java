/*
 * Builds the export tool actions, magnify and hand, each from a resource key and an icon path
 * through makeAction, with resources read from the path below.
 */
package com.t4l.image.export;

import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class ExportDialogActions extends ActionList {
  public String getResourceFilePath() {
    return "com/t4l/image/export/resources/actionlist";
  }
  public ExportDialogActions(ActionListener al) {
    super(al);
  }

  public final AbstractAction magnifyTool = makeAction("Export.arrowTool", "image/export/resources/toolMagnify.png");
  public final AbstractAction handTool = makeAction("Export.handTool", "image/export/resources/hand.png");
}
