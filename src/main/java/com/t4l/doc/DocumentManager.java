package com.t4l.doc;

import com.t4l.action.ActionManagerListener;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.swing.ApplicationFrame;

import javax.swing.event.ChangeListener;

/**
 * The open documents of a frame, and which of them is selected.
 */
public interface DocumentManager
{
	/** @return the frame that shows these documents. */
	public abstract ApplicationFrame getRootFrame();

	/**
	 * The number of open editors. getDocumentEditor returns null for an index with no editor.
	 */
	public abstract int getDocumentEditorCount();

	/** @return the editor at <code>index</code>, or null if there is none. */
	public abstract DocumentEditor getDocumentEditor(int index);

	/**
	 * Whether the editor is one of the documents of this frame.
	 */
	public abstract boolean containsDocumentEditor(DocumentEditor editor);

	/** @return the selected editor, or null if none is selected. */
	public abstract DocumentEditor getSelectedDocumentEditor();

	/** @return the index of the selected editor, or -1. */
	public abstract int getSelectedDocumentEditorIndex();

	/** @return true if the selection changed. */
	public abstract boolean setSelectedDocumentEditor(DocumentEditor editor);

	/** @return true if the selection changed. */
	public abstract boolean setSelectedDocumentEditor(int index);

	/** Listens to changes of the selected editor. */
	public abstract void addChangeListener(ChangeListener l);

	/** Listens to the actions of every open editor. */
	public abstract void addActionListener(ActionManagerListener l);

	/** Listens to the locking messages of every open editor. */
	public abstract void addLockingListener(CollaborationGroup.LockingListener l);

	/**
	 * @return the value stored under <code>key</code> for the selected editor, or
	 * <code>defaultValue</code>.
	 */
	public abstract Object get(String key, Object defaultValue);

	/** Stores a value under <code>key</code> for the selected editor. */
	public abstract void set(String key, Object value);
}
