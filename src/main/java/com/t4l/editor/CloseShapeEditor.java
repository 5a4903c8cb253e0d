/*
 * Reads and sets whether selected shapes have closed paths. The editor registers itself in the
 * document manager under CLOSE_EDITOR_KEY so it can be looked up. setClosed performs a
 * CloseShapeAction on the selected document editor, and a LockedException is silently dropped.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CloseShapeAction;

public abstract class CloseShapeEditor extends Editor {
	public static final String CLOSE_EDITOR_KEY = "close editor key";

	public static void setShapesClosed(boolean closed, DocumentEditor docEditor) {
		try {
			CloseShapeAction action = new CloseShapeAction(docEditor.getActionManager().newActionContext(), closed);
			docEditor.getActionManager().perform(action);
		} catch (LockedException ex) {
		}
	}

	public boolean isClosed() {
		return isClosed(getShape());
	}

	/**
	 * Only path index 0 is checked, which matches acceptsObject admitting only single-path shapes.
	 */
	public boolean isClosed(VisualShape shape) {
		return shape.isPathClosed(0);
	}

	public void setClosed(boolean closed) {
		setShapesClosed(closed, getDocumentManager().getSelectedDocumentEditor());
	}

	public UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this, new Class[] { CloseShapeAction.class });
	}

	public CloseShapeEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);
		// so we can lookup...
		getDocumentManager().set(CLOSE_EDITOR_KEY, this);
	}

	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualShape)
			return ((VisualShape) obj).getPathCount() == 1;
		return false;
	}

	/**
	 * Prefers the leading selection, and otherwise returns the first VisualShape in the selection,
	 * or null if there is none.
	 */
	public VisualShape getShape() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualShape) {
			return (VisualShape) obj;
		}
		Object[] t = selectionModel.getSelection();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualShape) {
				return (VisualShape) t[i];
			}
		}
		return null;
	}
}
