/*
 * Opens a recognizer dialog on a new thread, using the id, parent, title and message stored on the
 * console when it runs.
 */
package com.tellavik;

class JChantConsoleSRDialogThread extends Thread {
	
	private final JChantConsole oJChantConsole;
	
	JChantConsoleSRDialogThread(JChantConsole oJChantConsole) {
		this.oJChantConsole = oJChantConsole;
	}
	
	public void run() {
		if (oJChantConsole.chantSR != null)
			oJChantConsole.chantSR.showDialog(oJChantConsole.nDialogID, oJChantConsole.oDialogParent, oJChantConsole.szDialogTitle, oJChantConsole.szDialogMessage);
	}
	
	
}
