/*
 * Font editor that is active only while the frame and its canvas panel exist, adds nothing to
 * contextual or object menus, and shows size buttons. An edit is posted only when isActionRequired
 * holds for the given text objects.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.HasSelectionState;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.prefs.general.TextSelectionPreference;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class PxFontEditor extends BasicFontEditor {
	ApplicationFrame frame;
	public PxFontEditor(ApplicationFrame frame) {
		super(frame, true, true);
		this.frame = frame;
		setShowSizeButtons(true);
	}
	@Override
	public boolean acceptsSelection() {
		boolean b = false;
		if (frame == null || frame.getVisualCanvasPanel() == null)
			return false;
		else {
			b = super.acceptsSelection(); 
			return b;
		}
	}
	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {}
	@Override
	public void updateObjectMenu(JMenu menu) {}
	
	/**
	 * When the text selection preference is set, any non-empty array qualifies. Otherwise at least
	 * one element must be a HasSelectionState reporting a selection, so an empty array always
	 * yields false.
	 */
	public static boolean isActionRequired(Object[] array) {		
		if (TextSelectionPreference.get()) {
			return array.length > 0;
		}

		boolean hasSelection = false;
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof HasSelectionState) {
				HasSelectionState hss = (HasSelectionState)array[i];
				if (hss.hasSelection())  {
					hasSelection = true;
				}
			}
		}
		
		return hasSelection;  
	}

	@Override
	protected boolean postEvent(HasText[] array) {
		return isActionRequired(array);
	}
}
