package com.tellavik;

/**
 * Thread that hands JChantSR's callback target and data to its event callback.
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
		if (JChantSR.callbackEvents != null)
			JChantSR.callbackEvents.hasEvent(JChantSR.callbackTarget, JChantSR.callbackData);
	}

	private final JChantSR JChantSR;
}
