package com.tellavik;

/**
 * Callback for engine events; both arguments come from JChantSR's eventWhat and eventExtra.
 */
public interface JChantSREvents
{
	public abstract void hasEvent(Object oWhat, Object oExtra);
}
