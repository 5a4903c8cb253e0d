/*
 * Narrows cloning to ordinary canvas members. The main image, the background image and the canvas
 * itself are refused, and a selection must also pass the parent's leading-selection check.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CloneableEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

public class PxCloneableEditor extends CloneableEditor
{
	public PxCloneableEditor(ApplicationFrame appFrame) 
	{
		super(appFrame);
	}
  
  
  public boolean acceptsSelection()
  {
    
    
    if (!super.acceptsSelection())
      return false;
    
    // The leading-selection check runs only after the parent's own selection check succeeds.
    return acceptsLeadingSelection();

  }
	
  public boolean acceptsObject(DocumentNode obj)
  {   
    
    if (Pixie.isMainImage(obj))
      return false;
    
    if (Pixie.isBackgroundImage(obj))
      return false;
    
    if (obj instanceof VisualCanvas)
      return false;
    
    return super.acceptsObject(obj);       
  } 
}
