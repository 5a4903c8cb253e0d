package com.t4l.io.location;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The locations a browser has shown, in order, with the current one: like a web browser's
 * history, appending after going back drops the locations that were ahead. The listeners hear of
 * every change, with this history as the event's source.
 */
public class LocationHistory {

	private final List<IOLocation> locations = new ArrayList<IOLocation>();
	/**
	 * -1 while the history is empty; otherwise the position of the current location, from 0 to
	 * size - 1.
	 */
	private int index = -1;
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public LocationHistory() {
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
			array = listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : array) {
			l.stateChanged(e);
		}
	}

	/** The current location, or null if there is none yet. */
	public synchronized IOLocation getLocation() {
		return index < 0 ? null : locations.get(index);
	}

	/** Makes loc the current location; the locations ahead of the current one are dropped. */
	public void append(IOLocation loc) {
		if (loc == null) throw new NullPointerException();
		synchronized (this) {
			// Drops the locations ahead of the current one. With A, B, C and index 0 (after going
			// back twice), appending D leaves A, D with index 1.
			while (locations.size() > index + 1) {
				locations.remove(locations.size() - 1);
			}
			locations.add(loc);
			index = locations.size() - 1;
		}
		// Fired outside the lock, so listeners run without holding this history's monitor.
		fireChangeListeners();
	}

	/** Forgets every location and makes loc the only one. */
	public void replaceAll(IOLocation loc) {
		if (loc == null) throw new NullPointerException();
		synchronized (this) {
			locations.clear();
			locations.add(loc);
			index = 0;
		}
		fireChangeListeners();
	}

	public synchronized boolean hasBack() {
		return index > 0;
	}

	public synchronized boolean hasNext() {
		return index < locations.size() - 1;
	}

	/** Steps back to the previous location and returns it. */
	public IOLocation back() {
		IOLocation loc;
		synchronized (this) {
			if (index <= 0) throw new IllegalStateException("there is no previous location");
			// The index moves before the read, so the location returned is the new current one.
			loc = locations.get(--index);
		}
		fireChangeListeners();
		return loc;
	}

	/** Steps forward to the next location and returns it. */
	public IOLocation next() {
		IOLocation loc;
		synchronized (this) {
			if (index >= locations.size() - 1) throw new IllegalStateException("there is no next location");
			loc = locations.get(++index);
		}
		fireChangeListeners();
		return loc;
	}
}
