/*
 * A handle for the image conversion editor that passes the frame up and keeps its own reference.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ImageConverterEditor;

@SuppressWarnings("serial")
public class IBImageConverterEditor extends ImageConverterEditor {
  ApplicationFrame f;
  public IBImageConverterEditor(ApplicationFrame f) {
    super(f);
    this.f = f;
  }
}
