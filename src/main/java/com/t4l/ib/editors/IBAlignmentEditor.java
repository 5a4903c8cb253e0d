/*
 * An alignment editor for the image blender, built on AlignmentEditor, that keeps its own
 * reference to the application frame.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AlignmentEditor;

public class IBAlignmentEditor extends AlignmentEditor {
  
    ApplicationFrame frame;
    
    public IBAlignmentEditor(ApplicationFrame appFrame) 
    { 
        super(appFrame);
        this.frame = appFrame;
    }
    
    
}
