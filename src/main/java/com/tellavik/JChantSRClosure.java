package com.tellavik;

/**
 * Thread that tells the focus-control listener, if one is set, which control got focus.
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
		// The listener is read when the thread runs, so one removed in the meantime gets no call.
		if (JChantSR.focusControlListener != null)
			JChantSR.focusControlListener.fireFocusControlEvent(controlName, controlId);
	}

	private final String controlName;
	private final int controlId;
	private final JChantSR JChantSR;
}
