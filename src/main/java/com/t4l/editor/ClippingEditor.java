/*
 * Offers Clip and Unclip object-menu items that make a pair of selected objects into a clipped
 * member and its clipping shape, or release clipped members. Both items dispatch through one
 * listener to clip and unclip. These build SetClipAction instances and perform them on the
 * selected document editor's action manager. updateComponents enables each item from the selection
 * as sorted by its canvas, and updateObjectMenu places the items in the object menu.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetClipAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * Allows you to clip things.
 */
public class ClippingEditor extends Editor
{
	LocalizedMenuItem clipItem = makeMenuItem(Strings.Get("ClippingEditor.Clip"), null, "ClippingEditor.Clip");
	LocalizedMenuItem unclipItem = makeMenuItem(Strings.Get("ClippingEditor.Unclip"), null, "ClippingEditor.Unclip");

	public ClippingEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// One listener serves both items and tells them apart by the event source.
		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == clipItem) {
					clip();
				} else if (src == unclipItem) {
					unclip();
				}
			}
		};
		clipItem.addActionListener(menuListener);
		unclipItem.addActionListener(menuListener);
	}

	public void clip() {
		DocumentNode[] selection = getSelection();
		VisualCanvas canvas = getCanvas(selection);
		// The checks below treat index 1 of the canvas-sorted pair as the topmost object, which
		// must be the clipping shape.
		DocumentNode[] sorted = canvas.sortChildren(selection);
		// First. We must have one object and a shape.
		if (sorted.length != 2) {
			JFrame frame = getDocumentManager().getRootFrame();
			MessageDialog.showErrorDialog(frame, Strings.Get("ClippingEditor.OneObjectAndShapeToMakeClipping"));
		} else if (!(sorted[1] instanceof VisualShape)) {
			JFrame frame = getDocumentManager().getRootFrame();
			MessageDialog.showErrorDialog(frame, Strings.Get("ClippingEditor.TopmostSelectedToMakeClipping"));
		} else {
			// Do as they want.
			DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
			SetClipAction action;
			try {
				// The lower object becomes the clipped member and the upper shape becomes its
				// clip. A LockedException is only printed.
				action = new SetClipAction(docEditor.getActionManager().newActionContext(), (VisualMember) sorted[0],
						(VisualShape) sorted[1]);
				docEditor.getActionManager().perform(action);
			} catch (LockedException le) {
				le.printStackTrace();
			}
		}
	}

	/**
	 * Returns the canvas of the first VisualComponent in the array, or null when no element is
	 * one.
	 */
	public static VisualCanvas getCanvas(Object[] obj) {
		for (int i = 0; i < obj.length; i++) {
			Object t = obj[i];
			if (t instanceof VisualComponent)
				return ((VisualComponent) t).getCanvas();
		}
		return null;
	}

	public void unclip() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		SetClipAction action;
		try {
			// Unclip passes the whole selection with a true flag; no per-object test is repeated
			// here.
			action = new SetClipAction(docEditor.getActionManager().newActionContext(),
					docEditor.getSelectionModel().getSelection(), true);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this, new Class[] { SetClipAction.class });
	}

	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualMember);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0] };
	}

	/**
	 * Looks only at the leading selection, unlike the static overload, which scans an array.
	 */
	private VisualCanvas getCanvas() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualComponent)
			return ((VisualComponent) obj).getCanvas();
		return null;
	}

	public void updateComponents() {
		DocumentNode[] s = selectionModel.getSelection();
		VisualCanvas vc = getCanvas();
		// Without a canvas the method returns before touching either item, so both items keep
		// their previous enabled state.
		if (vc == null) {
			return;
		}
		s = vc.sortChildren(s);

		boolean canClip = false;
		// Clipping requires exactly two selected objects: an unlocked shape
		// on top and an unlocked member below that isn't already clipped.
		if (s.length == 2) {
			VisualCanvas c = getCanvas(s);
			if (c != null) {
				c.sortChildren(s);
				canClip = true;
				if (!(s[1] instanceof VisualShape)) {
					canClip = false;
				} else {
					canClip = !((VisualShape) s[1]).isLocked();
				}
				if (!(s[0] instanceof VisualMember)) {
					canClip = false;
				} else {
					if (((VisualMember) s[0]).getClipping() != null) {
						canClip = false;
					} else {
						canClip = canClip && !((VisualMember) s[0]).isLocked();
					}
				}
			}
		}
		clipItem.setEnabled(canClip);

		// The last menu item requires some objects that are currently clipped
		// out.
		boolean canUnclip = false;
		// Each clipped member overwrites the flag with whether it is unlocked, so the last clipped
		// member in sorted order decides. A selection with no clipped member leaves Unclip
		// disabled.
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof VisualMember) {
				if (((VisualMember) s[i]).getClipping() != null) {
					canUnclip = !((VisualMember) s[i]).isLocked();
				}
			}
		}
		unclipItem.setEnabled(canUnclip);
	}

	public void updateObjectMenu(JMenu menu) {
		// A separator is added only when earlier entries are already in the menu.
		if (menu.getItemCount() > 0) // add separation
			menu.addSeparator();
		menu.add(clipItem);
		menu.add(unclipItem);
	}

	public void updateEditorLocale(Locale l) {
		clipItem.updateLocale(l);
		unclipItem.updateLocale(l);
	}
}
