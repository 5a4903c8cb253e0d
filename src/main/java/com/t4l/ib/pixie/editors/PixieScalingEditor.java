/*
 * Lets the basic scaling editor handle every node except the main image and the background image,
 * which it always rejects.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicScalingEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.DocumentNode;

public class PixieScalingEditor extends BasicScalingEditor
{
	public PixieScalingEditor(ApplicationFrame<?> appFrame)
	{
		super(appFrame);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		if(Pixie.isMainImage(obj) ||
			Pixie.isBackgroundImage(obj))
			return false;

		return super.acceptsObject(obj);
	}
}
