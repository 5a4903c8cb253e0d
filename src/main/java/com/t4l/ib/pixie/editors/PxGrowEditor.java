/*
 * Grow editor that stops the frame's sounds before each size change and excludes the main and
 * background images from the objects it can resize.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGrowEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.tree.DocumentNode;

public class PxGrowEditor extends BasicGrowEditor {
	public void increaseSelectionSize() {
		((PixieFrame) appFrame).stopSounds();
		super.increaseSelectionSize();
	}

	public void decreaseSelectionSize() {
		((PixieFrame) appFrame).stopSounds();
		super.decreaseSelectionSize();
	}

	public PxGrowEditor(ApplicationFrame frame) {
		super(frame);
	}

	public boolean acceptsObject(DocumentNode obj) {
		if (Pixie.isMainImage(obj)) {
			return false;
		}
		if (Pixie.isBackgroundImage(obj)) {
			return false;
		}
		return super.acceptsObject(obj);
	}

}
