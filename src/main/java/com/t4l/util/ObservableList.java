package com.t4l.util;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A thread-safe list that tells listeners about every change.
 * <p>
 * Synchronized listeners are told on the thread that made the change, while it still holds this
 * list's lock, so they see the list exactly as the change left it. Unsynchronized listeners are
 * told after the lock is released, on the changing thread or on the event dispatch thread.
 * <p>
 * A change takes every permit of the read semaphore, before it takes this list's lock; a reader
 * that walks the list outside this list's lock takes one permit to keep the contents still.
 */
public class ObservableList<T> extends AbstractList<T> implements RandomAccess {

	/**
	 * Told about a change together with the contents from before the change.
	 */
	public interface ListChangeListener<T> {
		public void listChanged(ObservableList<T> newList, List<T> oldList, ListDataEvent e);
	}

	/**
	 * One registered listener: a ListDataListener, ChangeListener or ListChangeListener, held
	 * strongly or weakly.
	 */
	protected static class ListenerRecord {
		private final Object strong;
		private final WeakReference<Object> weak;
		final boolean invokeOnEventThread;

		ListenerRecord(Object listener, boolean weakReference, boolean invokeOnEventThread) {
			// Exactly one of strong and weak is set.
			this.strong = weakReference ? null : listener;
			this.weak = weakReference ? new WeakReference<Object>(listener) : null;
			this.invokeOnEventThread = invokeOnEventThread;
		}

		Object get() {
			// Null once a weakly held listener has been collected.
			return strong != null ? strong : weak.get();
		}
	}

	protected final List<T> list;
	/** Readers take one permit; a change takes them all, so it waits until no reader is left. */
	private static final int READ_PERMITS = Integer.MAX_VALUE;
	protected final Semaphore readSemaphore = new Semaphore(READ_PERMITS);
	protected final List<ListenerRecord> synchronizedListeners = new ArrayList<ListenerRecord>();
	protected final Semaphore listenerSyncedSemaphore = new Semaphore(1);
	protected final List<ListenerRecord> unsynchronizedListeners = new ArrayList<ListenerRecord>();
	protected final Semaphore listenerUnsyncedSemaphore = new Semaphore(1);

	/** The contents before the change that is being reported, for ListChangeListeners. */
	private List<T> oldContents;

	private ListModel<T> edtMirror;

	public ObservableList() {
		this(new ArrayList<T>());
	}

	/**
	 * @param backingList the list that holds the elements; it is not copied.
	 */
	public ObservableList(List<T> backingList) {
		this.list = backingList;
	}

	// ------------------------------------------------------------ reading

	@Override
	public synchronized T get(int index) {
		return list.get(index);
	}

	@Override
	public synchronized int size() {
		return list.size();
	}

	@Override
	public synchronized Object[] toArray() {
		return list.toArray();
	}

	@Override
	public synchronized <E> E[] toArray(E[] a) {
		return list.toArray(a);
	}

	@Override
	public synchronized int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public synchronized boolean contains(Object o) {
		return list.contains(o);
	}

	/**
	 * @return a new list with the same elements and no listeners.
	 */
	@Override
	public synchronized Object clone() {
		return new ObservableList<T>(new ArrayList<T>(list));
	}

	// ------------------------------------------------------------ changing

	/**
	 * Makes a change: takes every read permit and then this list's lock, runs the change, gives
	 * the permits back and tells the synchronized listeners while still holding the lock, then
	 * tells the unsynchronized listeners.
	 * 
	 * @param mutation makes the change and returns its event, or null when nothing changed.
	 * @return whether the list changed.
	 */
	private boolean change(Supplier<ListDataEvent> mutation) {
		ListDataEvent e;
		// Permits are taken before the lock: a reader holding a permit may still need the lock,
		// and taking the lock first would deadlock with it.
		readSemaphore.acquireUninterruptibly(READ_PERMITS);
		synchronized (this) {
			List<T> old;
			try {
				// The old contents are copied only when a ListChangeListener needs them.
				old = hasListChangeListeners() ? new ArrayList<T>(list) : null;
				e = mutation.get();
			} finally {
				// Permits go back before any listener runs; a synchronized listener that took a
				// read permit would otherwise wait forever on this same change.
				readSemaphore.release(READ_PERMITS);
			}
			// Still under the lock, so synchronized listeners see the list exactly as this change
			// left it.
			if (e != null) fireSynchronized(e, old);
		}
		if (e == null) return false;
		// Outside the lock, so unsynchronized listeners never block other threads' changes.
		fireUnsynchronizedEvent(e);
		return true;
	}

	@Override
	public void add(final int index, final T element) {
		change(() -> {
			list.add(index, element);
			return new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index);
		});
	}

	@Override
	public boolean add(final T element) {
		return change(() -> {
			int index = list.size();
			list.add(element);
			return new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index);
		});
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		// Copied first, so the size in the event matches what is inserted even if c changes
		// meanwhile.
		final List<T> copy = new ArrayList<T>(c);
		return change(() -> insert(list.size(), copy));
	}

	@Override
	public boolean addAll(final int index, Collection<? extends T> c) {
		final List<T> copy = new ArrayList<T>(c);
		return change(() -> insert(index, copy));
	}

	public boolean addAll(T[] array) {
		return addAll(Arrays.asList(array));
	}

	public boolean addAll(int index, T[] array) {
		return addAll(index, Arrays.asList(array));
	}

	private ListDataEvent insert(int index, List<T> c) {
		// An empty insert is no change and fires no event.
		if (c.isEmpty()) return null;
		list.addAll(index, c);
		// Inserting 3 elements at index 2 reports the interval 2..4.
		return new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index + c.size() - 1);
	}

	@Override
	public T remove(final int index) {
		final List<T> removed = new ArrayList<T>(1);
		change(() -> {
			removed.add(list.remove(index));
			return new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index);
		});
		// If list.remove throws, the exception passes through change() with the permits already
		// given back.
		return removed.get(0);
	}

	@Override
	public boolean remove(final Object o) {
		return change(() -> {
			int index = list.indexOf(o);
			// Not found: no change, so remove returns false.
			if (index == -1) return null;
			list.remove(index);
			return new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index);
		});
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return retain(c, false);
	}

	public boolean removeAll(Object[] array) {
		return removeAll(Arrays.asList(array));
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return retain(c, true);
	}

	private boolean retain(final Collection<?> c, final boolean keepIfContained) {
		return change(() -> {
			List<T> newContents = new ArrayList<T>(list.size());
			for (T t : list) {
				if (c.contains(t) == keepIfContained) newContents.add(t);
			}
			// Any number of removals is reported as one CONTENTS_CHANGED event over the whole
			// range.
			return replace(newContents);
		});
	}

	@Override
	public T set(final int index, final T element) {
		final List<T> old = new ArrayList<T>(1);
		change(() -> {
			old.add(list.set(index, element));
			return new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index);
		});
		return old.get(0);
	}

	@Override
	public void clear() {
		change(() -> {
			int size = list.size();
			if (size == 0) return null;
			list.clear();
			return new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
		});
	}

	/**
	 * Replaces the whole contents with one event.
	 * 
	 * @return whether the contents changed.
	 */
	public boolean setAll(Collection<? extends T> c) {
		final List<T> copy = new ArrayList<T>(c);
		return change(() -> replace(copy));
	}

	@SafeVarargs
	public final boolean setAll(T... array) {
		return setAll(Arrays.asList(array));
	}

	private ListDataEvent replace(List<T> newContents) {
		// Equal contents fire nothing, so an empty list set to empty never reports the range
		// 0..-1.
		if (list.equals(newContents)) return null;
		// Covers the old and new lengths: 3 elements replaced by 5 reports 0..4.
		int max = Math.max(list.size(), newContents.size()) - 1;
		list.clear();
		list.addAll(newContents);
		return new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, max);
	}

	private boolean hasListChangeListeners() {
		listenerSyncedSemaphore.acquireUninterruptibly();
		try {
			for (ListenerRecord r : synchronizedListeners) {
				if (r.get() instanceof ListChangeListener) return true;
			}
			return false;
		} finally {
			listenerSyncedSemaphore.release();
		}
	}

	private void fireSynchronized(ListDataEvent e, List<T> old) {
		// Only one change runs at a time under the lock, so this field belongs to the current
		// event.
		oldContents = old;
		try {
			fireSynchronizedEvent(e);
		} finally {
			oldContents = null;
		}
	}

	// ------------------------------------------------------------ events

	protected void fireSynchronizedEvent(ListDataEvent e) {
		fireEvent(synchronizedListeners, listenerSyncedSemaphore, e);
	}

	protected void fireUnsynchronizedEvent(ListDataEvent e) {
		fireEvent(unsynchronizedListeners, listenerUnsyncedSemaphore, e);
	}

	/**
	 * Tells every listener of the list about the event, dropping weak listeners that have been
	 * collected.
	 */
	@SuppressWarnings("unchecked")
	protected void fireEvent(List<ListenerRecord> listeners, Semaphore semaphore, final ListDataEvent e) {
		ListenerRecord[] records;
		semaphore.acquireUninterruptibly();
		try {
			// Backwards, so removing an index doesn't shift those still to be checked.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if (listeners.get(i).get() == null) listeners.remove(i);
			}
			// Listeners are called from this copy, outside the semaphore, because a Semaphore is
			// not reentrant: a listener that adds or removes a listener would otherwise block
			// forever.
			records = listeners.toArray(new ListenerRecord[listeners.size()]);
		} finally {
			semaphore.release();
		}
		final List<T> old = oldContents;
		for (ListenerRecord r : records) {
			final Object l = r.get();
			if (l == null) continue;
			Runnable notification = new Runnable() {
				public void run() {
					if (l instanceof ListDataListener) {
						ListDataListener ldl = (ListDataListener) l;
						if (e.getType() == ListDataEvent.INTERVAL_ADDED) ldl.intervalAdded(e);
						else if (e.getType() == ListDataEvent.INTERVAL_REMOVED) ldl.intervalRemoved(e);
						else ldl.contentsChanged(e);
					} else if (l instanceof ChangeListener) {
						((ChangeListener) l).stateChanged(new ChangeEvent(ObservableList.this));
					} else if (l instanceof ListChangeListener) {
						((ListChangeListener<T>) l).listChanged(ObservableList.this, old == null ? new ArrayList<T>(list) : old, e);
					}
				}
			};
			// Already on the event thread, the listener runs at once rather than later.
			if (r.invokeOnEventThread && !SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeLater(notification);
			else notification.run();
		}
	}

	private void addRecord(List<ListenerRecord> listeners, Semaphore semaphore, Object l, boolean weak, boolean invokeOnEventThread) {
		semaphore.acquireUninterruptibly();
		try {
			for (ListenerRecord r : listeners) {
				// Compared by identity; a listener already registered is not added again.
				if (r.get() == l) return;
			}
			listeners.add(new ListenerRecord(l, weak, invokeOnEventThread));
		} finally {
			semaphore.release();
		}
	}

	private void removeRecord(List<ListenerRecord> listeners, Semaphore semaphore, Object l) {
		semaphore.acquireUninterruptibly();
		try {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				Object o = listeners.get(i).get();
				// Collected weak listeners are pruned here too.
				if (o == null || o == l) listeners.remove(i);
			}
		} finally {
			semaphore.release();
		}
	}

	/**
	 * @param weak whether the list holds the listener only weakly, so that it doesn't keep it
	 *            alive; the caller must then keep a reference to it.
	 */
	public void addSynchronizedListener(ListDataListener l, boolean weak) {
		addRecord(synchronizedListeners, listenerSyncedSemaphore, l, weak, false);
	}

	public void addSynchronizedListener(ListChangeListener<T> l) {
		addRecord(synchronizedListeners, listenerSyncedSemaphore, l, false, false);
	}

	public void removeSynchronizedListener(ListDataListener l) {
		removeRecord(synchronizedListeners, listenerSyncedSemaphore, l);
	}

	public void addSynchronizedChangeListener(ChangeListener l) {
		addRecord(synchronizedListeners, listenerSyncedSemaphore, l, false, false);
	}

	/**
	 * @param weak whether the list holds the listener only weakly.
	 * @param invokeOnEventThread whether the listener is told on the event dispatch thread.
	 */
	public void addUnsynchronizedListener(ListDataListener l, boolean weak, boolean invokeOnEventThread) {
		addRecord(unsynchronizedListeners, listenerUnsyncedSemaphore, l, weak, invokeOnEventThread);
	}

	public void removeUnsynchronizedListener(ListDataListener l) {
		removeRecord(unsynchronizedListeners, listenerUnsyncedSemaphore, l);
	}

	public void addUnsynchronizedChangeListener(ChangeListener l, boolean weak) {
		addRecord(unsynchronizedListeners, listenerUnsyncedSemaphore, l, weak, false);
	}

	// ------------------------------------------------------------ list models

	/**
	 * A ListModel that reads this list directly.
	 * 
	 * @param invokeOnEventThread whether the model's listeners are told on the event dispatch
	 *            thread.
	 */
	public ListModel<T> getListModelView(boolean invokeOnEventThread) {
		return new ListModelView(invokeOnEventThread);
	}

	private class ListModelView extends AbstractListModel<T> {
		private static final long serialVersionUID = 1L;

		/** Held here so that the list's weak reference to it lasts as long as the model. */
		private final ListDataListener forwarder = new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				fireIntervalAdded(ListModelView.this, e.getIndex0(), e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e) {
				fireIntervalRemoved(ListModelView.this, e.getIndex0(), e.getIndex1());
			}

			public void contentsChanged(ListDataEvent e) {
				fireContentsChanged(ListModelView.this, e.getIndex0(), e.getIndex1());
			}
		};

		ListModelView(boolean invokeOnEventThread) {
			addUnsynchronizedListener(forwarder, true, invokeOnEventThread);
		}

		public int getSize() {
			return size();
		}

		public T getElementAt(int index) {
			synchronized (ObservableList.this) {
				// Listeners told later on the event thread may ask for an index that the list has
				// already lost; null is returned rather than throwing.
				return index < list.size() ? list.get(index) : null;
			}
		}
	}

	/**
	 * A ListModel holding a copy of this list that changes only on the event dispatch thread,
	 * so Swing components can read it there while this list is changed on other threads.
	 */
	public synchronized ListModel<T> getListModelEDTMirror() {
		if (edtMirror == null) edtMirror = new EDTMirror();
		return edtMirror;
	}

	private class EDTMirror extends AbstractListModel<T> {
		private static final long serialVersionUID = 1L;

		private List<T> contents;

		private final ListDataListener updater = new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				post(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				post(e);
			}

			public void contentsChanged(ListDataEvent e) {
				post(e);
			}
		};

		EDTMirror() {
			// Runs inside the synchronized getListModelEDTMirror, so no change can slip between
			// this copy and the listener registration.
			contents = new ArrayList<T>(list);
			// Weak, but the mirror keeps updater alive and edtMirror keeps the mirror, so both
			// last as long as the list.
			addSynchronizedListener(updater, true);
		}

		/** Called holding the list's lock, so the copy matches the event. */
		private void post(final ListDataEvent e) {
			final List<T> copy = new ArrayList<T>(list);
			Runnable r = new Runnable() {
				public void run() {
					// The copy replaces the contents before the event fires, so Swing reads
					// contents that match the event.
					contents = copy;
					if (e.getType() == ListDataEvent.INTERVAL_ADDED) fireIntervalAdded(EDTMirror.this, e.getIndex0(), e.getIndex1());
					else if (e.getType() == ListDataEvent.INTERVAL_REMOVED) fireIntervalRemoved(EDTMirror.this, e.getIndex0(), e.getIndex1());
					else fireContentsChanged(EDTMirror.this, e.getIndex0(), e.getIndex1());
				}
			};
			SwingUtilities.invokeLater(r);
		}

		public int getSize() {
			return contents.size();
		}

		public T getElementAt(int index) {
			return contents.get(index);
		}
	}
}
