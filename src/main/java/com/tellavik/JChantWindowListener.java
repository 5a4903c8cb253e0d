package com.tellavik;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Tells the command table when a watched window is deactivated, so it forgets the current control.
 */
public class JChantWindowListener extends WindowAdapter {

	private JCommandTable oJCommandTable;

	public JChantWindowListener(JCommandTable oJCommandTable) {
		this.oJCommandTable = oJCommandTable;
	}

	/**
	 * Only deactivation is passed on; other window events reach WindowAdapter's empty methods.
	 */
	public void windowDeactivated(WindowEvent e) {
		oJCommandTable.onWindowDeactivated(e);
	}
}
