package com.tellavik;

/**
 * Thread that tells the command table, if there is one, which control got focus.
 */
class JChantSRClosure extends Thread
{

	JChantSRClosure(JChantSR jchantsr, String s, int i)
	{
		JChantSR = jchantsr;
		controlName = s;
		controlId = i;
	}

	public void run()
	{
		// The table is read when the thread runs.
		if (JChantSR.commandTable != null)
			JChantSR.commandTable.fireFocusControlEvent(controlName, controlId);
	}

	private final String controlName;
	private final int controlId;
	private final JChantSR JChantSR;
}
