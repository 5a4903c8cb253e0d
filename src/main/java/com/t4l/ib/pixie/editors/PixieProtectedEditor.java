/*
 * Keeps the protection controls away from the main image, the background image and the canvas
 * itself, passes all other nodes to the base editor, and shows no contextual item.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ProtectedEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

public class PixieProtectedEditor extends ProtectedEditor
{
	public PixieProtectedEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		if(Pixie.isMainImage(obj))
			return false;
		if(Pixie.isBackgroundImage(obj))
			return false;
		if(obj instanceof VisualCanvas)
			return false;
		return super.acceptsObject(obj);
	}

	protected boolean isShowingContextualItem()
	{
		return false;
	}
}
