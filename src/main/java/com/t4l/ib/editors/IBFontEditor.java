/*
 * Narrows the basic font editor so it accepts a selection only when the frame has a canvas panel
 * in default mode; in all other cases it returns false.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.swing.VisualCanvasPanel;

public class IBFontEditor extends BasicFontEditor{
	ApplicationFrame frame;
	public IBFontEditor(ApplicationFrame frame){
		super(frame,true,true);
		this.frame=frame;
	}
	public boolean acceptsSelection()
	{
		boolean b = false;
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null)
		{
			if (vcp.getMode() == ScrollablePreview.DEFAULT_MODE)
			{
				b=super.acceptsSelection();
			}
		}
		return b;
	}

}
