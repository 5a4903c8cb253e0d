package com.tellavik;

/**
 * Callback for speech synthesis events; both arguments are the callback object and data given to
 * JChantTTS.setCallbackFunction.
 */
public interface JChantTTSEvents
{
	public abstract void hasEvent(Object oWhat, Object oExtra);
}
