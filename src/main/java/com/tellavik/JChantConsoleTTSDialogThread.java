/*
 * Opens a synthesizer dialog on a new thread, using the id, parent and title stored on the console
 * when it runs.
 */
package com.tellavik;

class JChantConsoleTTSDialogThread extends Thread {
	
	private final JChantConsole oJChantConsole;
	
	JChantConsoleTTSDialogThread(JChantConsole oJChantConsole) {
		this.oJChantConsole = oJChantConsole;
	}
	
	public void run() {
		if (oJChantConsole.chantTTS != null)
			oJChantConsole.chantTTS.showDialog(oJChantConsole.nDialogID, oJChantConsole.oDialogParent, oJChantConsole.szDialogTitle);
	}
	
	
}
