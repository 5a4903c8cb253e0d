/*
 * Checks that LocationHistory works like browser history: stepping back keeps the later entry
 * reachable until a new append drops it, and each change tells the listeners.
 */
package com.t4l.io.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class LocationHistoryTest {

	/**
	 * A proxy stands in for an IOLocation. Its equals compares identity, so assertSame and the
	 * history's comparisons see distinct objects, and every other method returns the name.
	 */
	static IOLocation location(final String name) {
		return (IOLocation) Proxy.newProxyInstance(IOLocation.class.getClassLoader(), new Class<?>[] { IOLocation.class },
				(proxy, method, args) -> method.getName().equals("equals") ? (Object) (proxy == args[0]) : name);
	}

	/** A restricted folder is left by stepping back (as the open pane does); going on from there drops it. */
	@Test
	public void backThenAppendDropsTheLocationsAhead() {
		LocationHistory history = new LocationHistory();
		IOLocation home = location("home"), restricted = location("restricted"), docs = location("docs");
		// The count is kept in an array so the lambda can change it.
		int[] changes = new int[1];
		history.addChangeListener(e -> changes[0]++);

		history.append(home);
		assertFalse(history.hasBack());
		history.append(restricted);
		assertSame(home, history.back());
		assertTrue(history.hasNext());

		history.append(docs);
		assertSame(docs, history.getLocation());
		assertFalse(history.hasNext());
		assertSame(home, history.back());
		// Five changes: three appends and two steps back, one notice each.
		assertEquals(5, changes[0]);
	}
}
