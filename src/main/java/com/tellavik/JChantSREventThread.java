package com.tellavik;

/**
 * Thread that hands JChantSR's callback target and data to its event callback.
 */
class JChantSREventThread extends Thread
{

	/**
	 * Only the reference is kept; nothing is called if callbackEvents is null when run starts.
	 */
	JChantSREventThread(JChantSR chantSR)
	{
		this.chantSR = chantSR;
	}

	public void run()
	{
		// Event values are read when run starts, not when the thread was built, so a later event
		// can overwrite them first.
		if (chantSR.callbackEvents != null)
			chantSR.callbackEvents.hasEvent(chantSR.callbackTarget, chantSR.callbackData);
	}

	private final JChantSR chantSR;
}
