/*
 * Delivers a number-property change to the console's registered callback on a new thread, reading
 * the id and callback data when it runs.
 */
package com.tellavik;

class JChantConsoleNumberEventThread extends Thread {
	
	private final JChantConsole oJChantConsole;
	
	JChantConsoleNumberEventThread(JChantConsole oJChantConsole) {
		this.oJChantConsole = oJChantConsole;
	}
	
	public void run() {
		if (oJChantConsole.oJChantConsoleEvents != null)
			oJChantConsole.oJChantConsoleEvents.numberPropertyChanged(oJChantConsole.nPropertyID, oJChantConsole.oCallbackData);
	}
	
	
}
