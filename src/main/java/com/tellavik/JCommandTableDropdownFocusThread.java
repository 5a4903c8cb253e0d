package com.tellavik;

import javax.swing.SwingUtilities;

/**
 * Thread that moves the focus to a drop-down control for a spoken command; the command table
 * opens the drop-down once the focus has arrived.
 */
class JCommandTableDropdownFocusThread extends Thread
{
	JCommandTableDropdownFocusThread(JCommandTable table, JChantControl control)
	{
		this.table = table;
		this.control = control;
	}

	public void run()
	{
		// setFocus runs later on the event dispatch thread, because Swing components should be
		// touched only from that thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				table.setFocus(control);
			}
		});
	}

	private final JCommandTable table;
	private final JChantControl control;
}
