package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * The current paint of a frame, shared by its color editors and tools; observers hear of every
 * change of paint. The event key groups changes that belong to one gesture (such as one drag
 * across a palette), so they can be undone as one.
 */
@SuppressWarnings("deprecation")
public class PaintObservable extends Observable {
	/**
	 * Weak keys, so a frame that is no longer referenced doesn't stay alive through its
	 * observable.
	 */
	private static final Map<JFrame, PaintObservable> observables = new WeakHashMap<JFrame, PaintObservable>();

	/**
	 * @return the frame's observable, made on first use.
	 */
	public static synchronized PaintObservable get(JFrame frame) {
		PaintObservable p = observables.get(frame);
		if (p == null) {
			p = new PaintObservable();
			observables.put(frame, p);
		}
		return p;
	}

	private Paint paint = Color.black;
	private Object eventKey;

	public synchronized Paint getPaint() {
		return paint;
	}

	/**
	 * Tells the observers, with the paint as argument, when the paint changes.
	 */
	public void setPaint(Paint p) {
		synchronized (this) {
			// Setting an equal paint notifies no one; null is allowed as a paint.
			if (p == null ? paint == null : p.equals(paint)) return;
			paint = p;
			setChanged();
		}
		// Observers run outside the lock, so this observable isn't held while they work.
		notifyObservers(p);
	}

	/**
	 * Adds an observer that hears of changes once they pause: a burst of changes within the
	 * delay (in milliseconds) reaches it as one update, on the event thread, with the last
	 * argument.
	 */
	public void addObserver(final Observer observer, long delay) {
		final Object[] last = new Object[1];
		final Timer timer = new Timer((int) delay, null);
		// One shot; restart() below pushes it back on every change, so it fires only once changes
		// pause.
		timer.setRepeats(false);
		timer.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// A Swing Timer, so this runs on the event dispatch thread with the last argument
				// seen.
				observer.update(PaintObservable.this, last[0]);
			}
		});
		addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// Keeps only the newest argument; earlier ones in the burst are dropped.
				last[0] = arg;
				timer.restart();
			}
		});
	}

	public synchronized Object getEventKey() {
		return eventKey;
	}

	public synchronized void setEventKey(Object key) {
		eventKey = key;
	}
}
