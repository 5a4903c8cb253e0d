/*
 * Holds the current selection as an array guarded by the model's own lock, and the listeners in a
 * list guarded by that list's lock. setSelection trims the input to one location in
 * single-selection mode, compares it with the current array, and stores a copy only when it
 * differs. getSelection hands out a copy too, so callers can't change the stored array.
 */
package com.t4l.io.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The locations selected in a browser; a single-selection model keeps at most one. */
public class IOSelectionModel {

	private final boolean multipleSelection;
	private IOLocation[] selection = new IOLocation[0];
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public IOSelectionModel(boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public boolean isMultipleSelection() {
		return multipleSelection;
	}

	public synchronized IOLocation[] getSelection() {
		return selection.clone();
	}

	/**
	 * Replaces the selection. A single-selection model keeps only the first location given.
	 */
	public void setSelection(IOLocation... locations) {
		if (locations == null) locations = new IOLocation[0];
		// Trimming comes before the comparison, so passing (a, b) to a single-selection model that
		// already holds {a} counts as no change and fires nothing.
		if (!multipleSelection && locations.length > 1) locations = new IOLocation[] { locations[0] };
		synchronized (this) {
			if (Arrays.equals(selection, locations)) return;
			selection = locations.clone();
		}
		// Listeners run on the caller's thread after the model lock is released.
		fireChangeListeners();
	}

	public synchronized boolean contains(IOLocation loc) {
		for (IOLocation l : selection) {
			if (l.equals(loc)) return true;
		}
		return false;
	}

	public void addChangeListener(ChangeListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) listeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	protected void fireChangeListeners() {
		ChangeListener[] array;
		synchronized (listeners) {
			// The snapshot lets a listener add or remove listeners while firing without disturbing
			// the loop.
			array = listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : array) {
			l.stateChanged(e);
		}
	}
}
