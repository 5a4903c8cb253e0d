/*
 * Keeps the ordered list of document editors for an application frame, caps how many it may hold,
 * tracks which one is selected and relays their events. Editors enter through the list, whose add
 * methods enforce the cap. The list's synchronized listener then hooks forwarding listeners onto
 * each editor, passes the list event to the registered data listeners and repairs the selection.
 * Change listeners fire when the editor under the selected index differs from the one remembered
 * at the last selection. Settings given to set are stored, pushed to every current editor and
 * applied to editors added later.
 */
package com.t4l.doc;

import com.google.common.collect.Sets;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.util.WeakReferenceKey;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Simple implementation of the document manager interface
 */
public class SimpleDocumentManager implements MutableDocumentManager {

	/**
	 * Returned by getRootFrame and used as the parent of the limit error dialog.
	 */
	protected ApplicationFrame<?> frame;

	public int getDocumentEditorLimit() {
		return documentLimit;
	}

	/**
	 * Set only while the error dialog call is running, so repeated limit hits show one dialog. It
	 * is checked again inside the task because several tasks may already be queued before the
	 * first one runs.
	 */
	boolean documentLimitMessageShowing = false;

	public void documentLimitExceeded() {
		if (documentLimitMessageShowing)
			return;
		Runnable r = new Runnable() {
			public void run() {
				if (!documentLimitMessageShowing) {
					documentLimitMessageShowing = true;
					MessageDialog.showErrorDialog(getRootFrame(),
							Strings.getDefaultStrings().get(
									"SimpleDocumentManager.LimitExceeded",
									documentLimit));
					documentLimitMessageShowing = false;
				}
			}
		};
		// The dialog is deferred through MiscAWT.invokeLater rather than shown inside the add call
		// that hit the limit.
		MiscAWT.invokeLater(r);
	}

	/**
	 * A negative documentLimit means no cap. When full, both add overrides report through
	 * documentLimitExceeded and drop the editor. For example, with limit 3 and size 3, add(e)
	 * returns false and add(index, e) silently does nothing.
	 */
	public final ObservableList<DocumentEditor> list = new ObservableList<DocumentEditor>() {
		public void add(int index, DocumentEditor element) {
			if (documentLimit >= 0 && size() >= documentLimit) {
				documentLimitExceeded();
			} else
				super.add(index, element);
		}

		public boolean add(DocumentEditor element) {
			if (documentLimit >= 0 && size() >= documentLimit) {
				documentLimitExceeded();
				return false;
			}
			return super.add(element);
		}

		public boolean addAll(Collection c) {
			// An empty input returns false without any report. Otherwise the input is trimmed; if
			// nothing fits, the limit message is shown and the empty remainder is still passed to
			// super.addAll.
			if(c.size()==0) return false;
			c = filter(c);
			if(c.size()==0) documentLimitExceeded();
			
			return super.addAll(c);
		}

		/**
		 * Trims the collection so that adding it does not exceed the document
		 * limit.
		 */
		private Collection filter(Collection c) {
			if (documentLimit < 0)
				return c;
			if (c.size() + this.size() <= documentLimit)
				return c;
			if (documentLimit - this.size() <= 0)
				return new Vector();
			// Example: limit 5, size 3 and c holding 4 items gives a sum of 7, which is over 5.
			// The room is 2, so the first 2 items of a copy of c are returned, in c's iteration
			// order.
			Vector copy = new Vector();
			copy.addAll(c);
			return copy.subList(0, documentLimit - this.size());
		}

		public boolean addAll(int index, Collection c) {
			if(c.size()==0) return false;
			c = filter(c);
			if(c.size()==0) documentLimitExceeded();
			return super.addAll(index, c);
		}
	};

	/**
	 * -1 means nothing is selected. After a removal the index can point past the end until
	 * forceSelection or getSelectedDocumentEditor clamps it.
	 */
	protected int selectedIndex = -1;

	/**
	 * Created lazily on the first addChangeListener; null means no change listeners.
	 */
	protected Vector listeners;

	protected Vector dataListeners;

	/**
	 * Linked sets keep registration order and ignore duplicate registrations.
	 */
	protected Set<ActionManagerListener> actionListeners = Sets
			.newLinkedHashSet();

	protected Set<CollaborationGroup.LockingListener> lockingListeners = Sets.newLinkedHashSet();

	/** Forwards action events from every editor to the registered listeners */
	protected ActionManagerListener myActionListener = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {
			// Each listener runs in its own try, so one that throws is printed and skipped without
			// stopping the rest.
			for (ActionManagerListener a : actionListeners) {
				try {
					a.actionPerformed(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/** Forwards locking messages from every editor to the registered listeners */
	protected CollaborationGroup.LockingListener myLockingListener = new CollaborationGroup.LockingListener() {
		public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
			for (CollaborationGroup.LockingListener l : lockingListeners) {
				try {
					l.onLockingMessage(lockingMessage);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	public void addActionListener(ActionManagerListener l) {
		actionListeners.add(l);
	}

	public void removeActionListener(ActionManagerListener l) {
		actionListeners.remove(l);
	}

	public void addLockingListener(CollaborationGroup.LockingListener listener) {
		lockingListeners.add(listener);
	}

	public void removeLockingListener(CollaborationGroup.LockingListener listener) {
		lockingListeners.remove(listener);
	}

	public boolean setSelectedDocumentEditor(DocumentEditor docEditor) {
		// An editor not in the list gives index -1, which clears the selection.
		return setSelectedDocumentEditor(list.indexOf(docEditor));
	}

	public boolean containsDocumentEditor(DocumentEditor docEditor) {
		// Compares by identity, so an equal but distinct editor is not found.
		for (int i = 0; i < getDocumentEditorCount(); i++) {
			if (getDocumentEditor(i) == docEditor)
				return true;
		}
		return false;
	}

	/**
	 * If there are editors around, this guarantees the selection doesn't point
	 * to an out of range / non-existent editor
	 */
	private void forceSelection() {
		// Three repairs run in order. With nothing selected and editors present, the first editor
		// is selected. An index past the end moves to the last editor; for example, at index 3
		// with size 2 it becomes 1. On an empty list the index is reset to -1 directly, without
		// firing change listeners.
		if (list.size() > 0 && selectedIndex == -1) {
			setSelectedDocumentEditor(list.get(0));
		}
		if (selectedIndex >= list.size() && list.size() > 0) {
			setSelectedDocumentEditor(list.get(list.size() - 1));
		}
		if (selectedIndex >= list.size())
			selectedIndex = -1;
	}

	protected ListDataListener myDataListener = new ListDataListener() {

		private void addDelegateListeners() {
			// Walks the whole list, not just the event's interval, so editors already present are
			// registered again on every add or change.
			for (int i = 0; i < list.size(); i++) {
				list.get(i).getActionManager().addActionListener(
						myActionListener);
				list.get(i).getActionManager().addLockingListener(
						myLockingListener);
			}
		}

		public void contentsChanged(ListDataEvent e) {
			addDelegateListeners();
			// With no data listeners registered, only the selection is repaired and the
			// change-listener check below is skipped.
			if (dataListeners == null) {
				forceSelection();
				return;
			}
			for (int i = 0; i < dataListeners.size(); i++) {
				try {
					((ListDataListener) dataListeners.get(i))
							.contentsChanged(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			forceSelection();
			// If editor 1 of three is removed while selected, the index stays 1 but a different
			// editor now sits there, so change listeners fire. lastSelection is not updated here.
			if (selectedIndex >= 0 && selectedIndex < list.size()) {
				// Now, perhaps the contents of list changed
				if (list.get(selectedIndex) != lastSelection)
					fireChangeListeners();
			} else {
				if (lastSelection != null)
					fireChangeListeners();
			}
		}

		public void intervalAdded(ListDataEvent e) {
			addDelegateListeners();
			if (dataListeners == null) {
				forceSelection();
				return;
			}
			for (int i = 0; i < dataListeners.size(); i++) {
				try {
					((ListDataListener) dataListeners.get(i))
							.intervalAdded(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			forceSelection();
		}

		public void intervalRemoved(ListDataEvent e) {
			// Removal does not touch the forwarding listeners of the remaining editors.
			if (dataListeners == null) {
				forceSelection();
				return;
			}
			for (int i = 0; i < dataListeners.size(); i++) {
				try {
					((ListDataListener) dataListeners.get(i))
							.intervalRemoved(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			forceSelection();
			if (selectedIndex >= 0 && selectedIndex < list.size()) {
				// Now, perhaps the contents of list changed
				if (list.get(selectedIndex) != lastSelection)
					fireChangeListeners();
			} else {
				if (lastSelection != null)
					fireChangeListeners();
			}
		}

	};
	/**
	 * The editor at selectedIndex when the selection was last changed through
	 * setSelectedDocumentEditor(int). Events compare against it to see that the list moved a
	 * different editor under the same index.
	 */
	private Object lastSelection;

	public void removeAllDocumentEditors() {
		// Every editor is released before the single clear, which is what notifies the data
		// listener.
		for (int i = 0; i < getDocumentEditorCount(); i++) {
			list.get(i).release();
		}
		list.clear();
	}

	public void removeDocumentEditor(int index) {
		if (list.get(index) instanceof DocumentEditor)
			list.get(index).release();
		list.remove(index);
	}

	public void removeDocumentEditor(DocumentEditor e) {
		removeDocumentEditor(e, true);
	}

	public void removeDocumentEditor(DocumentEditor e, boolean release) {
		// With release false, the editor is only taken out of the list.
		if (release)
			e.release();
		list.remove(e);
	}

	public void addListDataListener(ListDataListener l) {
		if (dataListeners == null)
			dataListeners = new Vector();
		// A listener already present is not added twice.
		if (dataListeners.contains(l))
			return;

		dataListeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		if (dataListeners == null)
			return;
		dataListeners.remove(l);
	}

	/**
	 * Create a SimpleDocumentManager instance associated to <code>frame</code>
	 * 
	 * @param frame
	 */
	public SimpleDocumentManager(ApplicationFrame<?> frame) {
		this(frame, -1);
	}

	/**
	 * Create a SimpleDocumentManager instance associated to <code>frame</code>
	 * 
	 * @param frame
	 * @param documentLimit
	 *            maximum number of documents allowed
	 */
	public SimpleDocumentManager(ApplicationFrame<?> frame, int documentLimit) {
		this.documentLimit = documentLimit;
		this.frame = frame;
		// Without this registration, list changes would neither reach the data listeners nor
		// repair the selection.
		this.list.addSynchronizedListener(myDataListener, true);
	}

	public int getDocumentLimit() {
		return documentLimit;
	}

	public void setDocumentEditor(DocumentEditor docEditor, int index) {
		list.set(index, docEditor);
	}

	public boolean canAddDocumentEditor() {
		// Passing null runs the limit check without inserting anything. False also shows the limit
		// message.
		return addDocumentEditor(null);
	}

	public boolean addDocumentEditor(DocumentEditor docEditor) {
		int l = getDocumentLimit();
		// A limit below 1 counts as no cap at this level, while list.add applies its own check
		// whenever the limit is zero or more.
		if (l < 1 || list.size() < l) {
			if (docEditor != null)
				list.add(docEditor);
			return true;
		}
		documentLimitExceeded();
		return false;
	}

	public ObservableList getList() {
		return list;
	}

	int documentLimit = -1;

	public ApplicationFrame getRootFrame() {
		return frame;
	}

	public void addChangeListener(ChangeListener changeListener) {
		if (listeners == null)
			listeners = new Vector();
		if (listeners.contains(changeListener))
			return;

		listeners.add(changeListener);
	}

	public void removeChangeListener(ChangeListener l) {
		if (listeners == null)
			return;

		listeners.remove(l);
	}

	public int getDocumentEditorCount() {
		return list.size();
	}

	public DocumentEditor getDocumentEditor(int index) {
		// Out-of-range indexes give null rather than throwing.
		if (index >= list.size())
			return null;
		if (index < 0)
			return null;
		return list.get(index);
	}

	public DocumentEditor getSelectedDocumentEditor() {
		// An index past the end is clamped to the last editor first, which fires change listeners.
		// On an empty list this yields -1 and then null.
		if (selectedIndex >= list.size())
			setSelectedDocumentEditor(list.size() - 1);
		if (selectedIndex < 0)
			return null;
		return list.get(selectedIndex);
	}

	public int getSelectedDocumentEditorIndex() {
		return selectedIndex;
	}

	public boolean setSelectedDocumentEditor(int index) {
		// Re-selecting the same index returns false and fires nothing, even if a different editor
		// now sits at that index.
		if (selectedIndex != index) {

			selectedIndex = index;
			if (index >= 0 && index < list.size())
				lastSelection = list.get(selectedIndex);
			else
				lastSelection = null;
			fireChangeListeners();
			return true;
		}
		return false;
	}

	protected void fireChangeListeners() {
		if (listeners == null)
			return;
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((ChangeListener) listeners.get(i)).stateChanged(new ChangeEvent(
						this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Object get(String key, Object defaultValue) {
		DocumentEditor e = this.getSelectedDocumentEditor();
		// When an editor is selected, the value comes from that editor alone. The stored values
		// are consulted only when nothing is selected.
		if (e == null) {
			if (setValues.containsKey(key))
				return setValues.get(key);
			return defaultValue;
		}

		return e.get(key, defaultValue);
	}

	/**
	 * Holds every key given to set with a non-null value; a null value removes the key.
	 */
	Hashtable setValues = new Hashtable();

	/**
	 * Records, as WeakReferenceKey wrappers, the editors that have already received the stored
	 * settings; membership is tested by wrapping each editor in a fresh key.
	 */
	Vector updatedSet;

	public void set(String key, Object newValue) {
		if (updatedSet == null) {
			updatedSet = new Vector();
			// Applies the stored values to editors added later on
			this.list.addSynchronizedListener(new ListDataListener() {
				public void contentsChanged(ListDataEvent e) {
					intervalAdded(e);
				}

				public void intervalAdded(ListDataEvent e) {
					for (int i = 0; i < list.size(); i++) {
						if (!updatedSet.contains(new WeakReferenceKey(
								list.get(i)))) {
							DocumentEditor editor = list.get(i);
							Enumeration keys = setValues.keys();
							while (keys.hasMoreElements()) {
								Object settingKey = keys.nextElement();
								editor.set(settingKey, setValues
										.get(settingKey));
							}
							updatedSet.add(new WeakReferenceKey(editor));
						}
					}
				}

				public void intervalRemoved(ListDataEvent e) {
				}
			}, false);
		}

		// Current editors receive only the changed key here, including a null value. Because
		// updatedSet is rebuilt from exactly these editors, only editors added later get the full
		// stored set.
		updatedSet.clear();
		if (newValue == null)
			setValues.remove(key);
		else
			setValues.put(key, newValue);
		for (int i = 0; i < getDocumentEditorCount(); i++) {
			DocumentEditor e = getDocumentEditor(i);
			e.set(key, newValue);
			updatedSet.add(new WeakReferenceKey(e));
		}
	}

	public boolean reorder(int[] fromIndices, int toIndex) {
		// A lone -1 index means there is nothing to move.
		if (fromIndices.length == 1 && fromIndices[0] == -1)
			return false;
		DocumentEditor selectedEditor = getSelectedDocumentEditor();
		// Works on a clone so that list.setAll swaps the contents in one step. For example,
		// [A,B,C,D] with from {0} and toIndex 2 becomes [B,C,D] after removal and [B,C,A,D] after
		// insertion; toIndex refers to the shortened list.
		ObservableList newList = (ObservableList) list.clone();
		DocumentEditor[] editorsToMove = new DocumentEditor[fromIndices.length];
		for (int i = 0; i < fromIndices.length; i++) {
			editorsToMove[i] = (DocumentEditor) newList.get(fromIndices[i]);
		}
		newList.removeAll(editorsToMove);
		newList.addAll(toIndex, editorsToMove);

		boolean returnValue = list.setAll(newList);
		// The selection is restored by editor, not by index, so the selected editor stays selected
		// at its new position.
		if (selectedEditor != null)
			setSelectedDocumentEditor(selectedEditor);
		return returnValue;
	}
}
