package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Hands a graph event to the graph's listeners on the event dispatch thread. A listener that
 * fails does not keep the event from the others.
 */
class SwingEventDispatch implements Runnable {
	private final DSFiltergraph graph;
	private final PropertyChangeEvent event;
	private final int eventType;
	private final Object value;

	SwingEventDispatch(DSFiltergraph graph, PropertyChangeEvent event, int eventType, Object value) {
		this.graph = graph;
		this.event = event;
		this.eventType = eventType;
		this.value = value;
	}

	public void run() {
		// The size is read on every pass, so listeners added or removed during the dispatch change
		// which ones are called.
		for (int i = 0; i < graph.propertyListeners.size(); i++) {
			try {
				((PropertyChangeListener) graph.propertyListeners.elementAt(i)).propertyChange(event);
			} catch (Exception e) {
				// Only Exception is caught here; an Error thrown by a listener still stops the
				// loop.
				DSJUtils.logln(2, "event " + eventType + " (" + value + "): " + e);
			}
		}
	}
}
