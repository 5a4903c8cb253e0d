/*
 * Presents the selection of whichever document editor the application frame has selected as a
 * single SelectionModel. Each query or change looks up that inner model when it is called. With no
 * editor, queries return zero, false, null or an empty array, and changes throw
 * NullPointerException (setSelection only for non-empty input). Models passed to addSelectionModel
 * get two relay listeners that forward their change and pre-change events to this delegate's own
 * listener lists. A listener that throws has its stack trace printed, and the remaining listeners
 * are still notified.
 */
package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeakReferenceKey;

import java.util.Vector;

public class SelectionModelDelegate extends SelectionModel {
	/**
	 * Supplies the document manager whose selected editor provides the inner model on every call.
	 */
	ApplicationFrame appFrame;

	public SelectionModelDelegate(ApplicationFrame appFrame) {
		super();
		this.appFrame = appFrame;
	}
	/**
	 * Message of the NullPointerException thrown by the change methods when no editor is selected.
	 */
	String NO_SELECTION_MODEL = "There was no selection model available.";

	/**
	 * The add methods skip a listener already present, so each listener is notified once per
	 * event.
	 */
	Vector<SelectionListener> listeners = new Vector<SelectionListener>();
	Vector<SelectionListener> preListeners = new Vector<SelectionListener>();

	/**
	 * Passes this delegate as the source, unlike the relay listeners, which pass the inner model.
	 */
	public void fireListeners(DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		for (int i = 0; i < listeners.size(); i++) {
			SelectionListener l = listeners.get(i);
			try {
				l.selectionChanged(this, oldSelection, newSelection);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void firePreListeners(DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		for (int i = 0; i < preListeners.size(); i++) {
			SelectionListener l = preListeners.get(i);
			try {
				l.selectionChanged(this, oldSelection, newSelection);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void addChangeListener(SelectionListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public int getSelectionSize() {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.getSelectionSize();
		} else {
			return 0;
		}
	}

	public void removeChangeListener(SelectionListener l) {
		listeners.remove(l);
	}

	/**
	 * Added to each registered inner model, and relays its events to this delegate's listeners
	 * with the inner model kept as source. It skips itself, so if it were also added here it would
	 * not recurse.
	 */
	SelectionListener innerChangeListener = new SelectionListener() {
																	public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
																		for (int i = 0; i < listeners.size(); i++) {
																			try {
																				SelectionListener l = listeners.get(i);
																				if (l != innerChangeListener) {
																					l.selectionChanged(selectionModel, oldSelection, newSelection);
																				}
																			} catch (Throwable e) {
																				e.printStackTrace();
																			}
																		}
																	}
																};

	/**
	 * Pre-change counterpart of innerChangeListener, delivering to preListeners.
	 */
	SelectionListener innerPreChangeListener = new SelectionListener() {
																	public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
																		for (int i = 0; i < preListeners.size(); i++) {
																			try {
																				SelectionListener l = preListeners.get(i);
																				if (l != innerPreChangeListener) {
																					l.selectionChanged(selectionModel, oldSelection, newSelection);
																				}
																			} catch (Throwable e) {
																				e.printStackTrace();
																			}
																		}
																	}
																};

	/**
	 * Resolved fresh on each call, so switching documents redirects every method without
	 * re-registering anything.
	 */
	private SelectionModel getInnerSelectionModel() {
		DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
	  if (docEditor==null) { return null;}
		return docEditor.getSelectionModel();
	}

	/**
	 * Holds WeakReferenceKey wrappers of the models that already carry the relay listeners.
	 */
	Vector registeredModels = new Vector();

	/**
	 * An editor's model must pass through here before its events reach this delegate's listeners.
	 * A model matched in registeredModels returns early, so its relay listeners are not added
	 * twice.
	 */
	public void addSelectionModel(SelectionModel model) {
		if (registeredModels.contains(new WeakReferenceKey(model))) {
		 return;
	  }
		model.addChangeListener(innerChangeListener);
		model.addPreChangeListener(innerPreChangeListener);
		registeredModels.add(new WeakReferenceKey(model));
	}

	public boolean contains(DocumentNode[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.contains(obj);
		} else {
			return false;
		}
	}

	/**
	 * With no inner model, an empty array returns false while a non-empty one throws; for example,
	 * new DocumentNode[0] gives false.
	 */
	public boolean setSelection(DocumentNode[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.setSelection(obj);
		} else {
			if (obj.length > 0) {
				throw new NullPointerException(NO_SELECTION_MODEL);
			} else {
				return false;
			}
		}
	}

	public DocumentNode[] getSelection() {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.getSelection();
		} else {
			// A new empty array rather than null, so callers can iterate without a check.
			return new DocumentNode[0];
		}
	}

	public DocumentNode[] getLeafObjects() {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.getLeafObjects();
		} else {
			return new DocumentNode[0];
		}
	}

	public DocumentNode[] getRootObjects() {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.getRootObjects();
		} else {
			return new DocumentNode[0];
		}
	}

	public DocumentNode getLeadingSelection() {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.getLeadingSelection();
		} else {
			return null;
		}
	}

	/**
	 * Unlike the queries, the change methods below have no fallback and throw when no editor is
	 * selected.
	 */
	public boolean setLeadingSelection(final DocumentNode obj) {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			return m.setLeadingSelection(obj);
		} else {
			throw new NullPointerException(NO_SELECTION_MODEL);
		}

	}

	public void addObjects(final DocumentNode[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			m.addObjects(obj);
		}	else {
			throw new NullPointerException(NO_SELECTION_MODEL);
		}
	}

	public void removeObjects(final DocumentNode[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if (m != null) {
			m.removeObjects(obj);
		}	else {
			throw new NullPointerException(NO_SELECTION_MODEL);
		}
	}

	public void addPreChangeListener(SelectionListener l) {
		if (!preListeners.contains(l)) {
			preListeners.add(l);
		}
	}

	public void removePreChangeListener(SelectionListener l) {
		preListeners.remove(l);
	}
}
