/*
 * Text style editor that takes part only while the canvas panel exists and is in
 * ScrollablePreview.DEFAULT_MODE. In that case acceptsSelection defers to BasicTextStyleEditor;
 * otherwise it returns false.
 */
package com.t4l.ib.editors;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.swing.VisualCanvasPanel;

public class IBTextAlignmentEditor extends BasicTextStyleEditor{
	SelectionModel selectionModel;
	DocumentManager docManager;
	ApplicationFrame frame;
	
	public IBTextAlignmentEditor(ApplicationFrame frame){
		super(frame);
		this.docManager = frame.getDocumentManager();
		selectionModel = frame.getSelectionModel();
		// Keeps the frame for acceptsSelection, which reads its canvas panel on each call.
		this.frame = frame;
	}
	
	
	public boolean acceptsSelection(){
		boolean b = false;
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null && vcp.getMode() == ScrollablePreview.DEFAULT_MODE)
			b = super.acceptsSelection();
		return b;
	}
}
