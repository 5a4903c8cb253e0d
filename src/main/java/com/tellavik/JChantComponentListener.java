/*
 * Forwards only the hidden event to the command table's onComponentDeactivated; the other
 * component events keep ComponentAdapter's empty handlers.
 */
package com.tellavik;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class JChantComponentListener extends ComponentAdapter {
	
	private JCommandTable oJCommandTable;
	
	public JChantComponentListener(JCommandTable oJCommandTable) {
		this.oJCommandTable = oJCommandTable;
	}
	public void componentHidden(ComponentEvent e) {
		oJCommandTable.onComponentDeactivated(e);
	}
	
	
}
