package com.tellavik;

/**
 * The Dragon NaturallySpeaking bar, reached through the speech kit's consoles library. JChantThread
 * makes these calls only when that library has loaded.
 */
public class JDragonBar {

	// ------------------------------------------------------------
	// native declarations
	// ------------------------------------------------------------
	public native static int SetCallbackFunction(String sDLL, JDragonBar oProxy);
	/**
	 * Every call names the library in sDLL and passes the proxy. These natives link only once that
	 * library has loaded; before that, a call throws UnsatisfiedLinkError.
	 */
	public native static int SetStringProperty(String sDLL, JDragonBar oProxy, int propID, String value);
	public native static int Show(String sDLL, JDragonBar oProxy, int bShow);
	public native static int ShowMessage(String sDLL, JDragonBar oProxy, int nMessageType, String message);
	public native static int ShowStockMessage(String sDLL, JDragonBar oProxy, int nMessageType, int nStockMessage);
	public native static int StatusGet(String sDLL, JDragonBar oProxy);
	public native static int Delete(String sDLL, JDragonBar oProxy);
	public native static int OSDispatchMessage(String sDLL, JDragonBar oProxy);
}
