/*
 * Single-method callback interface whose implementers receive windowsClosed with no arguments.
 */
package com.t4l.window;

public interface ClosedWindowsListener {
	public void windowsClosed ();
}
