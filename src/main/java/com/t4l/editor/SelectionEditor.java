package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;

/**
 * The abstract base for editors that can adjust
 * a document's SelectionModel. The most recently created SelectionEditor
 * is recorded in the document manager under SELECTION_EDITOR_KEY.
 */
abstract public class SelectionEditor extends Editor {

  public static String SELECTION_EDITOR_KEY = "Selection Editor";
  
  /**
   * Each new instance overwrites the manager entry, so the last one constructed wins.
   */
  public SelectionEditor(ApplicationFrame appFrame, ScrollablePreview.WorkspaceMode[] modes) {
    super(appFrame,null,modes);
    appFrame.getDocumentManager().set(SELECTION_EDITOR_KEY, this);
  }

}
