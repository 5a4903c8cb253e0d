package com.t4l.window;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the program's windows in layering order: a window moves to the end of the list when it
 * is activated, so the last window is the one in front. Listeners hear of every window that
 * opens, closes or comes to the front.
 */
public class WindowList {
	/**
	 * Layering order, front-most last; guarded by its own lock.
	 */
	private static final List<Window> windows = new ArrayList<Window>();
	private static final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	static {
		try {
			// Registered once, when the class loads. If that is refused, the list stays empty and
			// collect() still returns every window, in the order they were made.
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				public void eventDispatched(AWTEvent event) {
					if (event instanceof WindowEvent) windowEvent((WindowEvent) event);
				}
			}, AWTEvent.WINDOW_EVENT_MASK);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private static void windowEvent(WindowEvent e) {
		Window w = e.getWindow();
		synchronized (windows) {
			switch (e.getID()) {
			case WindowEvent.WINDOW_OPENED:
			case WindowEvent.WINDOW_ACTIVATED:
				// Removing first keeps each window in the list once, moved to the end.
				windows.remove(w);
				windows.add(w);
				break;
			case WindowEvent.WINDOW_CLOSED:
				windows.remove(w);
				break;
			default:
				// Other window events change nothing and notify no one.
				return;
			}
		}
		// Listeners are called outside the lock, on the thread that dispatched the event.
		fireStateChanged();
	}

	/**
	 * @param layered whether the windows come in layering order (front-most last) rather than
	 *            in the order they were made.
	 * @param includeInvisible whether hidden windows are included.
	 */
	public static Window[] getWindows(boolean layered, boolean includeInvisible) {
		List<Window> list = collect(layered);
		List<Window> r = new ArrayList<Window>();
		for (Window w : list) {
			if (includeInvisible || w.isVisible()) r.add(w);
		}
		return r.toArray(new Window[r.size()]);
	}

	/**
	 * @param includeIconified whether minimized frames are included.
	 */
	public static Frame[] getFrames(boolean layered, boolean includeInvisible, boolean includeIconified) {
		List<Frame> r = new ArrayList<Frame>();
		for (Window w : getWindows(layered, includeInvisible)) {
			if (!(w instanceof Frame)) continue;
			Frame f = (Frame) w;
			// A bit test, since the state can hold ICONIFIED together with maximized bits.
			if (!includeIconified && (f.getExtendedState() & Frame.ICONIFIED) != 0) continue;
			r.add(f);
		}
		return r.toArray(new Frame[r.size()]);
	}

	/**
	 * Every live window: the ones not yet seen by the event listener (made before it, or never
	 * shown) come first, in the order they were made.
	 */
	private static List<Window> collect(boolean layered) {
		// Window.getWindows() lists windows in the order they were made.
		Window[] all = Window.getWindows();
		List<Window> r = new ArrayList<Window>();
		synchronized (windows) {
			if (!layered) {
				for (Window w : all) r.add(w);
				return r;
			}
			for (Window w : all) {
				if (!windows.contains(w)) r.add(w);
			}
			for (Window w : windows) {
				// Drops windows that were disposed without a close event being seen.
				if (w.isDisplayable() || w.isVisible()) r.add(w);
			}
		}
		return r;
	}

	public static void addChangeListener(ChangeListener l) {
		synchronized (listeners) {
			// Adding the same listener twice has no effect.
			if (!listeners.contains(l)) listeners.add(l);
		}
	}

	private static void fireStateChanged() {
		ChangeListener[] array;
		synchronized (listeners) {
			// Listeners are called from a copy, so one may add listeners while being notified.
			array = listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(WindowList.class);
		for (ChangeListener l : array) {
			l.stateChanged(e);
		}
	}
}
