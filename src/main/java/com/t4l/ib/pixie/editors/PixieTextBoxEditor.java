/*
 * Wraps the multipanel text box editor for an application frame, passing false for both
 * constructor flags.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.MultipanelTextBoxEditor;

public class PixieTextBoxEditor extends MultipanelTextBoxEditor
{
  
  public PixieTextBoxEditor(ApplicationFrame<?> frame) 
  {
    super(frame, false, false);
  }
}
