package com.tellavik;

/**
 * Callback for engine events; both arguments are the callback target and data given to
 * JChantSR.setCallbackFunction.
 */
public interface JChantSREvents
{
	public abstract void hasEvent(Object oWhat, Object oExtra);
}
