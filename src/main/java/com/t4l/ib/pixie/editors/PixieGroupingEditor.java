/*
 * Narrows the generic grouping editor to the frame's default mode and adds no contextual menu
 * entries.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.editor.GroupingEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

public class PixieGroupingEditor extends GroupingEditor
{
	PixieFrame frame;

	public PixieGroupingEditor(PixieFrame frame)
	{
		super(frame, false);
		this.frame = frame;
	}

	public boolean acceptsSelection()
	{
		// Rejects unless the frame is in its default mode, a canvas panel exists in default
		// workspace mode, something is selected and the selection is not the main image; only then
		// does the inherited check run.
		if(!"DEFAULT_APPLICATION_FRAME_MODE".equals(frame.getMode()) ||
			frame.getVisualCanvasPanel() == null ||
			frame.getVisualCanvasPanel().getMode() !=
				ScrollablePreview.DEFAULT_MODE ||
			frame.getSelectionModel().getSelectionSize() <= 0 ||
			Pixie.isMainImage(frame.getSelectionModel().getSelection()))
			return false;

		return super.acceptsSelection();
	}

	//defeat all contextual menu operations; there are no contextual
	//commands.
	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D p)
	{
	}
}
