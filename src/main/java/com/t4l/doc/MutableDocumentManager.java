package com.t4l.doc;

import javax.swing.event.ListDataListener;

/**
 * Adds changes to the editor list and its order to DocumentManager; ListDataListeners are the
 * Swing hook for watching that list.
 */
public interface MutableDocumentManager extends DocumentManager
{
	public abstract void addListDataListener(ListDataListener l);
	public abstract void removeListDataListener(ListDataListener l);

	public abstract boolean addDocumentEditor(DocumentEditor editor);
	public abstract void setDocumentEditor(DocumentEditor editor, int position);

	public abstract void removeDocumentEditor(DocumentEditor editor);
	public abstract void removeDocumentEditor(int index);
	public abstract void removeAllDocumentEditors();

	/**
	*    Moves document editors from position to position.
	*    @param order the order in which to change the documents.
	*    @param to the "to" position.
	*/
	public abstract boolean reorder(int[] order, int to);
}
