package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.swing.JFrame;

/**
 * The current paint of a frame, shared by its color editors and tools; observers hear of every
 * change of paint. The event key groups changes that belong to one gesture (such as one drag
 * across a palette), so they can be undone as one.
 */
@SuppressWarnings("deprecation")
public class PaintObservable extends Observable {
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
			if (p == null ? paint == null : p.equals(paint)) return;
			paint = p;
			setChanged();
		}
		notifyObservers(p);
	}

	public synchronized Object getEventKey() {
		return eventKey;
	}

	public synchronized void setEventKey(Object key) {
		eventKey = key;
	}

	/** Runs the delayed notifications of all frames. */
	private static final Timer delayTimer = new Timer("PaintObservable.delay", true);

	/**
	 * Adds an observer that hears of changes at most once per delay: a change starts the delay,
	 * and the observer is told once it has passed, with the paint as it is then. Used by
	 * previews that are costly to redraw while a color is dragged.
	 */
	public void addObserver(Observer o, long delay) {
		addObserver(new DelayedObserver(o, delay));
	}

	private class DelayedObserver implements Observer {
		final Observer observer;
		final long delay;
		boolean scheduled = false;

		DelayedObserver(Observer observer, long delay) {
			this.observer = observer;
			this.delay = delay;
		}

		public synchronized void update(Observable observable, Object arg) {
			if (scheduled) return;
			scheduled = true;
			delayTimer.schedule(new TimerTask() {
				public void run() {
					synchronized (DelayedObserver.this) {
						scheduled = false;
					}
					observer.update(PaintObservable.this, getPaint());
				}
			}, delay);
		}
	}
}
