/*
 * Adapts the basic instruction editor so the main image is always accepted, and turns editing off
 * whenever Pixie.isHE() returns true.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicInstructionEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.DocumentNode;

public class PixieInstructionEditor
extends BasicInstructionEditor
{
	public PixieInstructionEditor(ApplicationFrame<?> appFrame)
	{
		super(appFrame);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		if(Pixie.isMainImage(obj))
			return true;
		return super.acceptsObject(obj);
	}

	protected boolean allowsEditing()
	{
		return !Pixie.isHE();
	}
}
