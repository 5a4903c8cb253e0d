/*
 * Order editor that keeps the ApplicationFrame it hands to OrderEditor in its own field.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.OrderEditor;

public class IBOrderEditor extends OrderEditor{
	ApplicationFrame frame;
	public IBOrderEditor(ApplicationFrame f){
		super(f);
		frame = f;
	}
	
}
