package com.t4l.awt;

import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

/**
 * Follows the mouse over every window of the program: where it is on the
 * screen, and whether a button is held down. It starts listening when the
 * class is first used.
 */
public class MouseTracker {
	private static int x, y;
	private static int buttonsPressed = 0;

	private static final AWTEventListener listener = new AWTEventListener() {
		public void eventDispatched(AWTEvent event) {
			// Checked anyway, although the masks below deliver only mouse and motion events.
			if (!(event instanceof MouseEvent))
				return;
			MouseEvent e = (MouseEvent) event;
			// Locks the same monitor as the static synchronized getters, so they never see half an
			// update.
			synchronized (MouseTracker.class) {
				x = e.getXOnScreen();
				y = e.getYOnScreen();
				if (e.getID() == MouseEvent.MOUSE_PRESSED) {
					// Each button has its own bit. Releasing one of two held buttons still leaves
					// a button pressed.
					buttonsPressed |= 1 << e.getButton();
				} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
					buttonsPressed &= ~(1 << e.getButton());
				}
			}
		}
	};

	static {
		// In a headless environment nothing is tracked and the position stays 0, 0.
		if (!GraphicsEnvironment.isHeadless()) {
			// Only events delivered to this program's windows are seen. Outside them the last
			// values stay.
			Toolkit.getDefaultToolkit().addAWTEventListener(listener,
					AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			PointerInfo info = MouseInfo.getPointerInfo();
			// getPointerInfo returns null when no mouse is present.
			if (info != null) {
				x = info.getLocation().x;
				y = info.getLocation().y;
			}
		}
	}

	/** @return the mouse's horizontal position on the screen */
	public static synchronized int getX() {
		return x;
	}

	/** @return the mouse's vertical position on the screen */
	public static synchronized int getY() {
		return y;
	}

	/** @return true while any mouse button is held down */
	public static synchronized boolean isButtonPressed() {
		return buttonsPressed != 0;
	}
}
