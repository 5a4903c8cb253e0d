package com.tellavik;

/**
 * Thread that hands JChantSR's current eventWhat and eventExtra to its event listener.
 */
class JChantSRClosure2 extends Thread
{

	JChantSRClosure2(JChantSR jchantsr)
	{
		JChantSR = jchantsr;
	}

	public void run()
	{
		// Event values are read when run starts, not when the thread was built, so a later event
		// can overwrite them first.
		if (JChantSR.eventListener != null)
			JChantSR.eventListener.hasEvent(JChantSR.eventWhat, JChantSR.eventExtra);
	}

	private final JChantSR JChantSR;
}
