/*
 * Shows a SaveablePanel as a non-modal dialog from inside the event thread and presses its Cancel
 * button through a queued event. showDialog must return CANCELLED; the 20 second timeout ends the
 * test if it never returns.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SaveablePanelTest {

	/** A non-modal dialog shown from the event thread still takes its Cancel press and returns. */
	@Test(timeout = 20000)
	public void nonModalDialogOnEventThreadReturnsOnCancel() throws Exception {
		final SaveablePanel panel = new SaveablePanel() {
			public void load() {}
			public boolean save() { return true; }
			public boolean isDirty() { return false; }
		};
		// A one-slot array lets the code on the event thread hand its result back to the test
		// thread.
		final int[] result = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The click is queued before showDialog is called, so it can only run while
				// showDialog keeps events being dispatched.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { panel.cancelButton.doClick(); }
				});
				result[0] = panel.showDialog(null, "Options", false, true);
				// The dialog is the panel's window ancestor and is disposed once showDialog
				// returns.
				SwingUtilities.getWindowAncestor(panel).dispose();
			}
		});
		assertEquals(SaveablePanel.CANCELLED, result[0]);
	}
}
