package com.tellavik;

/** The JChantConsole class is the root class of the ChantSR Console component.
 *  Use the JChantConsole class to configure and display the user interface and a speech recognizer's console.
 *
 */
public class JChantConsole {
	private JChantThread oJChantThread;
	private int lastError;
	JChantConsoleEvents oJChantConsoleEvents;
	
	Object oCallbackData, oDialogParent;
	int nPropertyID, nDialogID;
	String szDialogTitle, szDialogMessage;

	public int inboundint1;
	public String inboundstring1;

	/** Instantiate the JChantConsole class and register it with the JChant thread.
	*
	*/

	public JChantConsole() {
		
		boolean bLoadChantSR = false;
		initialize(bLoadChantSR);
	}

	/**
	*
	*  @param bLoadChantSR passed to JChantThread.init when the JChant thread is initialized.
	*
	*/

	public JChantConsole(boolean bLoadChantSR) {
		initialize(bLoadChantSR);
	}
	
	/** Release this objects resources.
	 *
	 */
	public void finalize() {
		// The delete request is posted before unregistering, so the thread can still reach this
		// console while it handles that request.
		oJChantThread.postJChantThread(4006, this);
		oJChantThread.unregister(this);
		oJChantThread.postJChantThread();
		oJChantThread = null;
	}

	private void initialize(boolean bLoadChantSR) {
		oJChantConsoleEvents = null;
		// The shared thread may stay null after init; every later request then sets lastError
		// instead of posting.
		JChantThread.init(bLoadChantSR);
		oJChantThread = JChantThread.oJChantConsoleThread;
		if (oJChantThread != null)
			oJChantThread.register(this);
	}

	/** Get the last error set by this object.
	 *  @return the last error set for this instance
	 *  
	 */
	public int getLastError() {
		return lastError;
	}

	/** Get a number property from the console.
	 *  @param nProperty the specific number property for this console object 
	 *  @return the value of the specific number
	 */
	public int getNumberProperty(int nProperty) {
		// The result comes back through inboundint1, set while the posted request is handled; it
		// stays 0 when no thread exists or nothing writes it.
		inboundint1 = 0;
		if (oJChantThread != null)
		{
			Object oData[] = new Object[1];
			oData[0] = new Integer(nProperty);
			oJChantThread.postJChantThread(4000, this, oData);
		}
		else
			lastError = -2147467262;
		return inboundint1;
	}

	/** Get a string property for the console.
	 *  @param property the specific string property
	 *  @return the value of the specific string property
	 */
	public String getStringProperty(int property) {
		// The string result comes back through inboundstring1 and stays empty if nothing writes
		// it.
		inboundstring1 = "";
		if (oJChantThread != null)
		{
			Object oData[] = new Object[1];
			oData[0] = new Integer(property);
			oJChantThread.postJChantThread(4001, this, oData);
		}
		else
			lastError = -2147467262;
		return inboundstring1;
	}

	/** Use this method to set callback functions to receive notification about events that occur.
	 */

	public void setCallbackFunction(JChantConsoleEvents oJChantConsoleEvents, Object oData) {

		// The listener and data are stored even when no thread exists, so the event threads can
		// still deliver property changes.
		this.oJChantConsoleEvents = oJChantConsoleEvents;
		oCallbackData = oData;
		if (oJChantThread != null)
			oJChantThread.postJChantThread(4002, this);
		else
			lastError = -2147467262;
	}

	/** Associate a console to a <i>ChantSR Recognizer Object</i>.
	 *  @param oChantSR the <i>ChantSR</i> object.
	 * 
	 */
	public void setChantSR(JChantSR oChantSR) {
		this.chantSR = oChantSR;
	}

	/** Associate a console to a <i>ChantTTS Synthesizer Object</i>.
	 *  @param oChantTTS the <i>ChantTTS</i> object
	 * 
	 */
	public void setChantTTS(JChantTTS oChantTTS) {
		this.chantTTS = oChantTTS;
	}

	/** Set a number property for the console.
	 *  @param nProperty the number property to set on the console object
	 *  @param nData number data to set for the specified property  
	 */
	public void setNumberProperty(int nProperty, int nData) {
		if (oJChantThread != null)
		{
			Object oData[] = new Object[2];
			oData[0] = new Integer(nProperty);
			oData[1] = new Integer(nData);
			oJChantThread.postJChantThread(4003, this, oData);
		}
		else
			lastError = -2147467262;
	}
	
	/** Set a string property for the console.
	 *  @param nProperty the string property to set on the console object
	 *  @param szData string data to set for the specified property  
	 */
	public void setStringProperty(int nProperty, String szData) {
		if (oJChantThread != null)
		{
			Object oData[] = new Object[2];
			oData[0] = new Integer(nProperty);
			oData[1] = szData;
			oJChantThread.postJChantThread(4004, this, oData);
		}
		else
			lastError = -2147467262;
	}

	/** Show or hide the console.
	 *  @param data the console to show
	 *  @param bVisible whether the console is visible or invisible
	 */
	public void show(int data, boolean bVisible, Object oDialogParent) {

		show(data, bVisible, oDialogParent, "");

	}

	public void show(int data, boolean bVisible, Object oDialogParent, String szDialogTitle) {

		// The dialog parent is stored before the thread check, so the dialog threads see it even
		// when posting fails.
		this.oDialogParent = oDialogParent;
		if (oJChantThread != null)
		{
			Object oData[] = new Object[3];
			oData[0] = new Integer(data);
			oData[1] = new Boolean(bVisible);
			oData[2] = szDialogTitle;
			oJChantThread.postJChantThread(4005, this, oData);
		}
		else
			lastError = -2147467262;
	}

    /** Return whether the specified property is supported by the associated recognizer.
    *  @param data which interface or property to test
    *  @param data1 which specific array property to test
    */
	public boolean ChantSRIsSupported(int data, int data1){
		
		boolean bIsSupported = false;
		if (chantSR != null)
			bIsSupported = chantSR.isSupported(data, data1);
		return bIsSupported;
	}

	/** Show a recognizer dialog on a separate thread.
	 */
	public void ChantSRShowDialog(int data, String szDialogTitle, String szDialogMessage){

		nDialogID = data;
		this.szDialogTitle = szDialogTitle;
		this.szDialogMessage = szDialogMessage;
		// Dialog arguments go through instance fields that the new thread reads later, so a second
		// call before it runs can replace them.
		JChantConsoleSRDialogThread oThread = new JChantConsoleSRDialogThread(this);
		oThread.start();
	}

	public int ChantSRGetResourceCount(int data, int data1, int data2){
		
		int nResourceCount = 0;
		if (chantSR != null)
			nResourceCount = chantSR.getResourceCount(data, data1, data2);
		return nResourceCount;
	}

	public int ChantSRGetResourceNumberProperty(int data, int data1, int data2, int data3){
		
		int nResourceNumberProperty = 0;
		if (chantSR != null)
			nResourceNumberProperty = chantSR.getResourceNumberProperty(data, data1, data2, data3);
		return nResourceNumberProperty;
	}

	public String ChantSRGetResourceStringProperty(int data, int data1, int data2, int data3){
		
		String szResourceStringProperty = "";
		if (chantSR != null)
			szResourceStringProperty = chantSR.getResourceStringProperty(data, data1, data2, data3);
		return szResourceStringProperty;
	}

	public int ChantSRGetNumberProperty(int data){
		
		int nNumberProperty = 0;
		if (chantSR != null)
			nNumberProperty = chantSR.getNumberProperty(data);
		return nNumberProperty;
	}

	public String ChantSRGetStringProperty(int data){
		
		String szStringProperty = "";
		if (chantSR != null)
			szStringProperty = chantSR.getStringProperty(data);

		return szStringProperty;
	}

	public void ChantSRSetMicOn(boolean confidence){
		if (chantSR != null)
			chantSR.setMicOn(confidence);
		// The change event fires even when no recognizer is attached, unlike the other setters.
		numberPropertyChanged(3);
	}

	public void ChantSRSetNumberProperty(int data, int data1){
		if (chantSR != null)
			chantSR.setNumberProperty(data, data1);
	}

	public void ChantSRSetStringProperty(int data, String data1){
		if (chantSR != null) {
			chantSR.setStringProperty(data, data1);
			// Only recognizer string properties 18 and 20 raise console events, as console
			// properties 4 and 5.
			switch (data) {
				case ChantStringProperty.CSPRecognizer:
					stringPropertyChanged(4);
					break;
				case ChantStringProperty.CSPSpeaker:
					stringPropertyChanged(5);
					break;
				default:
					break;
			}
		}
	}

	public boolean ChantTTSIsSupported(int data, int data1){
		boolean bIsSupported = false;
		if (chantTTS != null)
			bIsSupported = chantTTS.isSupported(data, data1);
		return bIsSupported;
	}

	/** Show a synthesizer dialog on a separate thread.
	 */
	public void ChantTTSShowDialog(int data, String szDialogTitle){

		nDialogID = data;
		this.szDialogTitle = szDialogTitle;
		JChantConsoleTTSDialogThread oThread = new JChantConsoleTTSDialogThread(this);
		oThread.start();
	}

	public int ChantTTSGetResourceCount(int data, int data1){
		
		int nResourceCount = 0;
		if (chantTTS != null)
			nResourceCount = chantTTS.getResourceCount(data, data1);
		return nResourceCount;
	}

	public int ChantTTSGetResourceNumberProperty(int data, int data1, int data2){
		
		int nResourceCount = 0;
		if (chantTTS != null)
			nResourceCount = chantTTS.getResourceNumberProperty(data, data1, data2);
		return nResourceCount;
	}

	public String ChantTTSGetResourceStringProperty(int data, int data1, int data2){
		
		String szResourceStringProperty = "";
		if (chantTTS != null)
			szResourceStringProperty = chantTTS.getResourceStringProperty(data, data1, data2);
		return szResourceStringProperty;
	}

	public int ChantTTSGetNumberProperty(int data){
		
		int nNumberProperty = 0;
		if (chantTTS != null)
			nNumberProperty = chantTTS.getNumberProperty(data);

		return nNumberProperty;
		
	}

	public String ChantTTSGetStringProperty(int data){
		
		String szStringProperty = "";
		if (chantTTS != null)
			szStringProperty = chantTTS.getStringProperty(data);

		return szStringProperty;
	}

	public void ChantTTSSetMuteOn(boolean confidence){
		if (chantTTS != null) {
			chantTTS.setMuteOn(confidence);
			numberPropertyChanged(4);
		}
	}

	public void ChantTTSSetNumberProperty(int data, int data1){
		if (chantTTS != null) {
			chantTTS.setNumberProperty(data, data1);
			// Only synthesizer number property 36 raises a console event, as console property 5.
			if (data == ChantNumberProperty.CNPVolumeNorm)
				numberPropertyChanged(5);
		}
	}

	public void ChantTTSSetStringProperty(int data, String data1){
		if (chantTTS != null) {
			chantTTS.setStringProperty(data, data1);
			switch (data) {
			case ChantStringProperty.CSPSynthesizer:
				stringPropertyChanged(6);
				break;
			default:
					break;
			}
		}
	}
	
	public void numberPropertyChanged(int nPropertyID) {
		// The property ID is shared through a field read by the event thread, so changes fired
		// close together can report the later ID twice.
		this.nPropertyID = nPropertyID;
		JChantConsoleNumberEventThread oThread = new JChantConsoleNumberEventThread(this);
		oThread.start();
	}

	public void stringPropertyChanged(int nPropertyID) {
		this.nPropertyID = nPropertyID;
		JChantConsoleStringEventThread oThread = new JChantConsoleStringEventThread(this);
		oThread.start();
	}

	// ------------------------------------------------------------
	// native declarations
	// ------------------------------------------------------------
	public native static int GetNumberProperty(String sDLL, JChantConsole oProxy, int propID);
	public native static int GetStringProperty(String sDLL, JChantConsole oProxy, int propID);
	public native static int SetCallbackFunction(String sDLL, JChantConsole oProxy);
	public native static int SetNumberProperty(String sDLL, JChantConsole oProxy, int propID, int value);
	public native static int SetStringProperty(String sDLL, JChantConsole oProxy, int propID, String value);
	public native static int Show(String sDLL, JChantConsole oProxy, int bShow, boolean bVisible, String strDialogTitle);
	public native static int Delete(String sDLL, JChantConsole oProxy);
	public native static int OSDispatchMessage(String sDLL, JChantConsole oProxy);
	
	// the recognizer and synthesizer associated with this console

	JChantSR chantSR = null;
	JChantTTS chantTTS = null;

}
