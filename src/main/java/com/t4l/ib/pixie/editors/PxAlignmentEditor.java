/*
 * Limits alignment editing to nodes whose direct parent is a visual canvas, and refuses the main
 * image before that test.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AlignmentEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

public class PxAlignmentEditor extends AlignmentEditor
{
  public PxAlignmentEditor(ApplicationFrame f) {

    super(f);

  }
  
  public boolean acceptsObject(DocumentNode obj)
  {
    
    
    // This runs first, so the main image is refused whatever its parent is.
    if (Pixie.isMainImage(obj))
      return false;
    
    if (obj instanceof DocumentNode)
    {
      DocumentNode node = obj;
      return node.getParent() instanceof VisualCanvas;
    
    }
    
    return super.acceptsObject(obj);
  }
  
   
}
