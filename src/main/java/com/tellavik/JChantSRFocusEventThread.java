package com.tellavik;

/**
 * Thread that tells the command table, if there is one, which control got focus.
 */
class JChantSRFocusEventThread extends Thread
{

	/**
	 * The control is fixed here; the table is looked up only when the thread runs, and with none
	 * the event is dropped.
	 */
	JChantSRFocusEventThread(JChantSR chantSR, String controlName, int controlId)
	{
		this.chantSR = chantSR;
		this.controlName = controlName;
		this.controlId = controlId;
	}

	public void run()
	{
		// The table is read when the thread runs.
		if (chantSR.commandTable != null)
			chantSR.commandTable.fireFocusControlEvent(controlName, controlId);
	}

	private final String controlName;
	private final int controlId;
	private final JChantSR chantSR;
}
