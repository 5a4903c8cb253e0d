/*
 * Provides a rotation editor for slide shows that never adds itself to the inspector and accepts
 * any VisualCanvas node besides what the base class accepts.
 */
package com.t4l.slideshow.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicRotatableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

public class SlideShowRotateEditor extends BasicRotatableEditor {
  public SlideShowRotateEditor(ApplicationFrame frame) {
    super(frame,false,false,1,1);
  }
  
  public boolean addToInspector(InspectorLayout layout) { return false; }
  
  public boolean acceptsObject(DocumentNode obj) {
    return super.acceptsObject(obj) || obj instanceof VisualCanvas;
  }
}
