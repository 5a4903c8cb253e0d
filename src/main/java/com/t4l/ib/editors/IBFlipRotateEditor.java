/*
 * Combines the flip editor and a rotation editor into one compound editor; the one-argument
 * constructor builds both editors for the given frame.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.RotatableEditor;
import com.t4l.editor.gui.BasicRotatableEditor;

public class IBFlipRotateEditor extends CompoundObjectEditor {


	public IBFlipRotateEditor(ApplicationFrame appFrame) {
		this(new IBFlipEditor(appFrame),new BasicRotatableEditor(appFrame,true,true,3,0));
	}

	public IBFlipRotateEditor(IBFlipEditor flipEditor, RotatableEditor rotateEditor) {
		super(flipEditor,rotateEditor);
	}

}
