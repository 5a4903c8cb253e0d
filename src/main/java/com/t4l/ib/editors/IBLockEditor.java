/*
 * A lock editor that shows its items in the canvas context and accepts a selection only when both
 * the base lock editor and the leading-selection check accept it.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.LockEditor;
import com.t4l.tree.DocumentNode;

@SuppressWarnings("serial")
public class IBLockEditor extends LockEditor {

  public IBLockEditor(ApplicationFrame frame) {
    super(frame);
  }

  @Override
  public boolean showContextualItemsForCanvas() {
    return true;
  }

  @Override
  public boolean acceptsSelection() {
    if (!super.acceptsSelection()) {
      return false;
    }
    return acceptsLeadingSelection();
  }

  @Override
  public boolean acceptsObject(DocumentNode obj) {
    return super.acceptsObject(obj);
  }
}
