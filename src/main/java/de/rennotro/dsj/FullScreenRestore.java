package de.rennotro.dsj;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

/**
 * Finishes leaving full screen on the event dispatch thread: the full screen window is disposed
 * and the video's own container is laid out and painted again.
 */
class FullScreenRestore implements Runnable {
	private final DSFiltergraph graph;

	FullScreenRestore(DSFiltergraph graph) {
		this.graph = graph;
	}

	/**
	 * Runs on the event dispatch thread because it disposes a frame and lays out Swing components.
	 */
	public void run() {
		Frame frame = graph.getFullScreenWindow();
		if (frame != null) {
			// The full screen window may already be gone; then only the video's container is
			// refreshed.
			frame.dispose();
		}
		Component c = graph.asComponent();
		Container parent = c.getParent();
		if (parent != null) {
			parent.validate();
			parent.repaint();
		}
		c.requestFocus();
	}
}
