/*
 * Wraps a two-element DefaultListModel in a SimpleListModel with the flag true and listens for
 * additions on the wrapper. It then adds a third element to the underlying model. The event must
 * report the row in the wrapper's order: with a, b and c shown as c, b, a, the new c is row 0.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class SimpleListModelTest {

	/** An inverted view tells its listeners where an added element shows: last added, first row. */
	@Test
	public void invertedViewReportsAddedRowInItsOwnOrder() {
		DefaultListModel<String> items = new DefaultListModel<String>();
		items.addElement("a");
		items.addElement("b");
		SimpleListModel view = new SimpleListModel(items, true);
		final ListDataEvent[] added = new ListDataEvent[1];
		view.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { added[0] = e; }
			public void intervalRemoved(ListDataEvent e) {}
			public void contentsChanged(ListDataEvent e) {}
		});
		items.addElement("c");
		// The reported index0 is looked up in the view itself, so it must be the view's row, not
		// index 2 of the underlying model.
		assertEquals("c", view.getElementAt(added[0].getIndex0()));
		assertEquals(0, added[0].getIndex1());
	}
}
