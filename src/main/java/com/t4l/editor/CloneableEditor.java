/*
 * Keeps a Cloneable check box in the object menu in step with the selection, and turns user
 * toggles into SetCloneableAction instances. The valueIsAdjusting counter is raised around every
 * programmatic setSelected, so the item listener can tell those changes from user clicks.
 * updateObjectMenu and updateComponents both refresh the check mark through isSelectionCloneable.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetCloneableAction;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class CloneableEditor extends Editor {
	ItemListener menuListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			// ignore changes made while the item is being updated
			if (valueIsAdjusting > 0)
				return;
			if (e.getSource() == cloneableItem) {
				// Apply the item's new state to the selection.
				setCloneable(cloneableItem.isSelected());
			}
		}
	};
	/**
	 * Counts nested programmatic updates of the check box. While it is above zero, item events are
	 * ignored.
	 */
	int valueIsAdjusting = 0;
	LocalizedCheckBoxMenuItem cloneableItem = new LocalizedCheckBoxMenuItem("CloneableEditor.CloneableMenu");

	public void setCloneable(boolean cloneable) {
		// Ends text box editing on the selected objects first, then applies the flag to the
		// current document editor through the static overload.
		appFrame.setTextBoxEditing(getSelection(), false);
		setCloneable(getDocumentEditor(), cloneable);
	}

	/**
	 * The action receives only the flag, not a selection. A LockedException is printed rather than
	 * thrown.
	 */
	public static void setCloneable(DocumentEditor docEditor, boolean cloneable) {
		try {
			SetCloneableAction action = new SetCloneableAction(docEditor.getActionManager().newActionContext(),
					cloneable);
			docEditor.getActionManager().perform(action);
		} catch (LockedException le) {
			le.printStackTrace();
		}
	}

	public CloneableEditor(ApplicationFrame appFrame) {
		super(appFrame);
		cloneableItem.addItemListener(menuListener);
	}

	public Editor.UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this, new Class[] { SetCloneableAction.class });
	}

	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow())
			return;

		try {
			// The counter goes up before setSelected and comes down in finally, so this state
			// change does not call setCloneable back. On any exception the item is not added to
			// the menu.
			valueIsAdjusting++;
			// Cloneable menu item...
			cloneableItem.setSelected(isSelectionCloneable());
			menu.add(cloneableItem);

		} catch (Exception e) {
			System.err.println("Error setting up lock menu options...");
			ErrorManager.println(e);
			return;
		} finally {
			valueIsAdjusting--;
		}
	}

	public void updateEditorLocale(Locale l) {
		cloneableItem.updateLocale(l);
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// Only lockable VisualMembers qualify.
		return obj instanceof VisualMember && obj.isLockable();
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0] };
	}

	public void updateComponents() {
		while (cloneableItem == null) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}

		try {
			valueIsAdjusting++;
			cloneableItem.setSelected(isSelectionCloneable());
		} finally {
			valueIsAdjusting--;
		}
	}

	/**
	 * Returns true when no document editor is selected and false for an empty selection. Otherwise
	 * it returns true as soon as any selected VisualComponent is cloneable, so one cloneable
	 * object among several checks the item.
	 */
	public static boolean isSelectionCloneable(DocumentManager docManager) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return true;
		Object[] obj = docEditor.getSelectionModel().getSelection();
		if (obj.length == 0)
			return false;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isCloneable())
					return true;
			}
		}
		return false;
	}

	public boolean isSelectionCloneable() {
		DocumentManager docManager = getDocumentManager();
		return isSelectionCloneable(docManager);
	}
}
