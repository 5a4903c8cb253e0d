/*
 * Provides a menu item that performs a CombineShapesAction on the whole current selection of the
 * selected document editor. updateComponents enables the item only when every selected object is a
 * shape or a group made only of shapes and none is locked. A LockedException from the action is
 * ignored.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CombineShapesAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * A class that allows you to combine the selected shapes.
 */
public class CombineShapesEditor extends Editor {
	/**
	 * Built in the constructor and then enabled or disabled only by updateComponents.
	 */
	LocalizedMenuItem menuItem;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			DocumentManager docManager;
			try {
				docManager = appFrame.getDocumentManager();
				CombineShapesAction action = new CombineShapesAction(docManager.getSelectedDocumentEditor()
						.getActionManager().newActionContext(), selectionModel.getSelection());
				docManager.getSelectedDocumentEditor().getActionManager().perform(action);
			} catch (LockedException le) {
			}
		}
	};

	public CombineShapesEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);
		menuItem = makeMenuItem(Strings.Get("CombineShapesEditor.Convert"), null, false, "CombineShapesEditor.Convert");
		menuItem.addActionListener(actionListener);
	}

	public UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this, new Class[] { CombineShapesAction.class });
	}

	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// A group qualifies only if every child is a VisualShape. A group with no children also
		// qualifies, since the loop never clears the flag.
		if (obj instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup) obj;
			DocumentNode[] children = vg.getChildArray();
			boolean allshapes = true;
			for (int i = 0; i < children.length; i++) {
				if (!(children[i] instanceof VisualShape)) {
					allshapes = false;
					break;
				}
			}
			return allshapes;
		} else if (obj instanceof VisualShape)
			return true;
		return false;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0] };
	}

	public void updateComponents() {
		Object[] obj = selectionModel.getSelection();
		boolean enable = true;
		boolean allshapes = false;
		boolean allshapesSelected = true;
		// An empty selection disables the item. A locked component, or a group with a non-shape
		// child, disables it and stops the scan. Any other non-shape clears allshapesSelected. For
		// example, an unlocked shape plus an unlocked group of two shapes enables the item, while
		// a shape plus a non-group, non-shape member does not.
		if (obj.length <= 0) {
			enable = false;
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isLocked()) {
					enable = false;
					break;
				}
			}
			if (obj[i] instanceof VisualGroup) {
				VisualGroup vg = (VisualGroup) obj[i];
				DocumentNode[] children = vg.getChildArray();
				allshapes = true;
				for (int j = 0; j < children.length; j++) {
					if (!(children[j] instanceof VisualShape)) {
						allshapes = false;
						break;
					}
				}
				if (!allshapes) {
					enable = false;
					break;
				}
			} else if (!(obj[i] instanceof VisualShape)) {
				allshapesSelected = false;
			}
		}
		menuItem.setEnabled(allshapesSelected && enable);
	}

	public void updateObjectMenu(JMenu objectMenu) {
	}

	public void updateEditorLocale(Locale l) {
		menuItem.updateLocale(l);
	}
}
