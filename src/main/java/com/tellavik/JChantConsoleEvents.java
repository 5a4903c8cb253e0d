package com.tellavik;

/** The JChantConsoleEvents interface provides the callback functions for receiving notification about events that occur through the ChantSR Console.
 *  Register an implementation with the JChantConsole setCallbackFunction method.
 *
 */
public interface JChantConsoleEvents {
	
	/** This event occurs when a numeric property value for the JChantConsole object is changed.
	 *  @param nPropertyID the identifier of the property
	 *  @param oCallbackData custom callback data.
	 */
	public abstract void numberPropertyChanged(int nPropertyID, Object oCallbackData);
	
	/** This event occurs when a string property value for the JChantConsole object is changed.
	 *  @param nPropertyID the identifier of the property
	 *  @param oCallbackData custom callback data.
	 */
	public abstract void stringPropertyChanged(int nPropertyID, Object oCallbackData);
	
}
