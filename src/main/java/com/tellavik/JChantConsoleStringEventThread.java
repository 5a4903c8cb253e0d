/*
 * Delivers a string-property change to the console's registered callback on a new thread, reading
 * the id and callback data when it runs.
 */
package com.tellavik;

class JChantConsoleStringEventThread extends Thread {
	
	private final JChantConsole oJChantConsole;
	
	JChantConsoleStringEventThread(JChantConsole oJChantConsole) {
		this.oJChantConsole = oJChantConsole;
	}
	
	public void run() {
		if (oJChantConsole.oJChantConsoleEvents != null)
			oJChantConsole.oJChantConsoleEvents.stringPropertyChanged(oJChantConsole.nPropertyID, oJChantConsole.oCallbackData);
	}
	
	
}
