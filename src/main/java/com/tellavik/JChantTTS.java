/*
 * Wraps a native speech engine behind a Java object whose public methods mostly box their
 * arguments into an Object array and post them, with a fixed numeric message code, to a shared
 * JChantThread obtained in attachThread. Getters reset one of the public inbound fields, post,
 * then return that field, so their result is whatever has been written there by the time the post
 * returns. Command resources are handled in Java by a JCommandTable when the boolean constructor
 * created one. Native events reach hasEvent, which hands them to the registered JChantTTSEvents on
 * a new thread.
 */
package com.tellavik;

import java.awt.Frame;

public class JChantTTS 
{
	//********** JChantTTS native methods **********
	public native static int AnswerCall(String sName, JChantTTS o, int nCallID);
	public native static int DisconnectCall(String sName, JChantTTS o, int nCallID);
	public native static int GetNumberProperty(String sName, JChantTTS o, int nProperty);
	public native static int GetStringProperty(String sName, JChantTTS o, int nProperty);
	public native static int SetNumberProperty(String sName, JChantTTS o, int nProperty, int nVal);
	public native static int SetStringProperty(String sName, JChantTTS o, int nProperty, String sVal);

	public native static int DefineResource(String sName, JChantTTS o, int nRsrcType, String sRsrcName, int nRsrcID, int nCount, int nFlags, int nVal1, int nVal2);
	public native static int DisableResource(String sName, JChantTTS o, int nRsrcType, int nRsrcID);
	public native static int EnableResource(String sName, JChantTTS o, int nRsrcType, int nRsrcID);
	public native static int ExportResource(String sName, JChantTTS o, int nRsrcType, String sRsrcName, String sKeyName, String sBdrName, int nBdrID);
	public native static int GetResourceCount(String sName, JChantTTS o, int nRsrcType, int nSubType);
	public native static int GetResourceByteArrayProperty(String sName, JChantTTS o, int nRsrcType, int nRsrcID, int nPrptyID);
	public native static int GetResourceNumberProperty(String sName, JChantTTS o, int nRsrcType, int nRsrcID, int nPrptyID);
	public native static int GetResourceLargeNumberProperty(String sName, JChantTTS o, int nRsrcType, int nRsrcID, int nPrptyID);
	public native static int GetResourceStringProperty(String sName, JChantTTS o, int nRsrcType, int nRsrcID, int nPrptyID);
	public native static int ImportResource(String sName, JChantTTS o, int nRsrcType, String sKeyName, String sPrptyName);
	public native static int InvokeResource(String sName, JChantTTS o, int nRsrcType, int nRsrcID);
	public native static int IsResourceEnabled(String sName, JChantTTS o, int nRsrcType, int nRsrcID);
	public native static int IsSupported(String sName, JChantTTS o, int nFeature, int nMode);
	public native static int PausePlayback(String sName, JChantTTS o);
	public native static int PostVirtualKeyEvent(String sName, JChantTTS o, int nKey, int nFlags);
	public native static int PostVirtualMouseEvent(String sName, JChantTTS o, int nButton, int nFlags, int nX, int nY);
	public native static int RegisterCallback(String sName, JChantTTS o, int nRsrcID);
	public native static int ResumePlayback(String sName, JChantTTS o);
	public native static int RetainResource(String sName, JChantTTS o, int nRsrcType, int nRsrcID);
	public native static int SetCallbackFunction(String sName, JChantTTS o);
	public native static int SetMuteOn(String sName, JChantTTS o, boolean bMute);
	public native static int ShowDialog(String sName, JChantTTS o, int nDlgType, int nOwnerHandle, String sTitle);
	public native static int StartPlayback1(String sName, JChantTTS o, String sText, int nRate, int nVolume, int nFeatures, int nDnrFlags, int nDnrVal1, int nDnrVal2, int nDnrVal3);
	public native static int StartPlayback2(String sName, JChantTTS o, byte[] baText, int nRate, int nVolume, int nFeatures, int nDnrFlags, int nDnrVal1, int nDnrVal2, int nDnrVal3);
	public native static int StartPlayback3(String sName, JChantTTS o, String sText, int nRate, int nVolume, int nFeatures, String sDnrVal, int nDnrFlags, int nDnrVal1, int nDnrVal2);
	public native static int StartPlayback4(String sName, JChantTTS o, byte[] baText, int nRate, int nVolume, int nFeatures, String sDnrVal, int nDnrFlags, int nDnrVal1, int nDnrVal2);
	public native static int StopPlayback(String sName, JChantTTS o);
	public native static int UnregisterCallback(String sName, JChantTTS o, int nRsrcID);

	public native static int Delete(String sName, JChantTTS o);

	public native static int RemoveResource(String sName, JChantTTS o, int nRsrcType, int nRsrcID);

	//********** JNI utility methods **********
	public native static int GetOwnerHandleFor(String sName, JChantTTS o, String sTitle);

	public native static int OSDispatchMessage(String sName, JChantTTS o);

	//********** JChantTTS variables **********
	public int 						inboundint1;
	/**
	 * These fields, with inboundint1 above, are reply slots: each getter clears the one it returns
	 * before posting and returns it afterwards, so with no reply it yields 0, false, null or an
	 * empty string.
	 */
	public long 					inboundlong1;
	public boolean					inboundboolean1;  
	public byte[] 					inboundbytearray1;
	public String 					inboundstring1;
	
	/**
	 * Within this class it is set to -2147467262 when no thread is attached, or to the command
	 * table's or a direct native call's result; posted calls do not assign it here, so it may
	 * still show an earlier call's code.
	 */
	private int        				lastError;
	/**
	 * Callback state, set together by setCallbackFunction and read by the worker thread in
	 * hasEvent.
	 */
	Object 							callbackObject;
	Object 							callbackData;
	JChantTTSEvents 				callbackHandler;
	/**
	 * Created only by the boolean constructor; when null, command-type resource calls fall through
	 * to the posted or native path.
	 */
	private JCommandTable			commandTable;
    /**
     * Shared JChantThread singleton; when it is null, every wrapper method only sets lastError and
     * returns its default.
     */
    private JChantThread 			chantThread;

	//********** JChantTTS Constructor **********
    public JChantTTS ()
    {
   		// Leaves commandTable null, so command resources are never handled in Java for this
   		// instance.
   		attachThread(false); 
	}

    public JChantTTS(boolean asServer)
    {
   		attachThread(asServer); 
    	// Built even if no thread attached, but every command path first checks chantThread, so
    	// the table is only reached when the thread is present.
    	commandTable = new JCommandTable(this);
    }
	
	//********** JChantTTS Destructor **********
	public void finalize()
    {
        // Message 2033 is posted while this object is still registered; the unregister and the
        // final argument-less post come after it.
        chantThread.postJChantThread(2033, this);
        
        chantThread.unregister(this);
       	chantThread.postJChantThread();
        chantThread = null;
     }

	//********** JChantTTS attachThread method **********
	private void attachThread(boolean asServer)
	{
		// Cleared so hasEvent does nothing until setCallbackFunction installs a handler.
		callbackHandler = null;

		// "boot" Chant business
    	JChantThread.init(asServer);
        
     	// "connect" this object to the already created ChantThread object
     	chantThread = JChantThread.oJChantThread;

        // register this object with ChantThread
     	if (chantThread != null) chantThread.register(this);
 	}

	//********** ITTS & IHardware methods **********
	public void answerCall(int nCallID)
	{
		// Pattern shared by most methods below: box the arguments in call order, post them under a
		// fixed code, or record -2147467262 when no thread is attached.
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nCallID)};

	        chantThread.postJChantThread(2000, this, args);
	    }

		else lastError = -2147467262;
	}
	
	/**
	 * Returns the new resource ID for a command kept in commandTable, 0 when addCommand fails, and
	 * otherwise inboundint1 after posting message 2001; oObj1 and oObj2 are used only on the
	 * command-table path.
	 */
	public int defineResource(int nRsrcType, String sRsrcName, int nRsrcID, Object oObj1, Object oObj2, int nCount, int nFlags)
	{
		// Reset first so both the no-thread branch and an unanswered post return 0.
		inboundint1 = 0;

		if (chantThread != null)
		{
			switch (nRsrcType)
			{
			case ChantSpeechResource.CSRCommand:
				if (commandTable != null)
				{
					JCTArg arg = commandTable.addCommand(6, sRsrcName, nRsrcID, nFlags);

					if (arg != null)
					{
						int iRsrcID = arg.getResourceID();
						
						// Both objects must be non-null to attach a JChantControl; with only one
						// given, none is attached.
						if (oObj1 != null && oObj2 != null)
							arg.setChantControl(new JChantControl(oObj1, oObj2));
						
						// nRsrcID decides what nCount means. For 5 to 8 it is a key code, paired
						// with modifier 0, 18, 17 or 16. For 9 to 11 it is an option, and the x and y
						// coordinates are read from oObj1 and oObj2, which must then be Integers or
						// the cast throws ClassCastException.
						switch (nRsrcID)
						{
						case ChantResourceFunction.CRFKeyInput:
							arg.setVKey(nCount);
							arg.setAVKey(0);
							break;
							
						case ChantResourceFunction.CRFKeyInputAlt:
							arg.setVKey(nCount);
							arg.setAVKey(18);
							break;
							
						case ChantResourceFunction.CRFKeyInputCtrl:
							arg.setVKey(nCount);
							arg.setAVKey(17);
							break;
							
						case ChantResourceFunction.CRFKeyInputShift:
							arg.setVKey(nCount);
							arg.setAVKey(16);
							break;
							
						case ChantResourceFunction.CRFMouseLeftClick:
						case ChantResourceFunction.CRFMouseMiddleClick:
						case ChantResourceFunction.CRFMouseRightClick:
							arg.setOption(nCount);
							arg.setx((Integer) oObj1);
							arg.sety((Integer) oObj2);
							break;
						}
						
						// Only this path resets lastError to 0 on success.
						lastError = 0;
						
						return iRsrcID;
					}
					
					// out of memory
					lastError = -2147024882;

					return 0;
				}
				
				// Without a command table, a command definition drops through to the posted
				// message like any other type.
				break;
			}
			
	        // Five values in this order; nothing from oObj1 or oObj2 is sent.
	        Object[] args = {new Integer(nRsrcType), sRsrcName, new Integer(nRsrcID), new Integer(nCount),
			                                                   new Integer(nFlags)};

	        chantThread.postJChantThread(2001, this, args);
		}

		else lastError = -2147467262;

		return inboundint1;
	}
	
	/**
	 * For command resources with a table, the table's result becomes lastError and nothing is
	 * posted; every other case posts message 2002.
	 */
	public void disableResource(int nRsrcType, int nRsrcID)
	{
		if (chantThread != null)
		{
			switch (nRsrcType)
			{
			case ChantSpeechResource.CSRCommand:
				if (commandTable != null)
				{
					lastError = commandTable.disableCommand (nRsrcID);

					return;
				}
				break;

			default:
				break;
			}

	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID)};

	        chantThread.postJChantThread(2002, this, args);
	    }

		else lastError = -2147467262;
	}

	public void disconnectCall(int nCallID)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nCallID)};

	        chantThread.postJChantThread(2003, this, args);
		}
		
		else lastError = -2147467262;
	}

	/**
	 * Mirrors disableResource, using enableCommand and message 2004.
	 */
	public void enableResource(int nRsrcType, int nRsrcID)
	{
		if (chantThread != null)
		{
			switch (nRsrcType)
			{
			case ChantSpeechResource.CSRCommand:
				if (commandTable != null)
				{
					lastError = commandTable.enableCommand (nRsrcID);

					return;
				}
				break;

			default:
				break;
			}

	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID)};

	        chantThread.postJChantThread(2004, this, args);
	    }

		else lastError = -2147467262;
	}
	
	public void exportResource(int nRsrcType, String sRsrcName, String sKeyName, String sBdrName, int nBdrID)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nRsrcType), sRsrcName, sKeyName, sBdrName, new Integer(nBdrID)};

	        chantThread.postJChantThread(2005, this, args);
		}
		
		else lastError = -2147467262;
	}
	
	/**
	 * The engine and event wrappers keep only this object and the ID; each of their getters
	 * queries through this instance at call time.
	 */
	public JChantTTSEngine getChantTTSEngine (int nEngineID)
	{
		return new JChantTTSEngine(this, nEngineID);
	}

	public JChantTTSEvent getChantTTSEvent (int nChantEventID)
	{
		return new JChantTTSEvent(this, nChantEventID);
	}

	public int getLastError()
	{
		return lastError;
	}
	
	public int getNumberProperty(int nProperty)
	{
		inboundint1 = 0;

		if (chantThread != null)
		{
	        Object[] args = {new Integer(nProperty)};

	        chantThread.postJChantThread(2006, this, args);
		}
		
		else lastError = -2147467262;

 		// Returns 0 when no thread is attached or nothing writes inboundint1.
 		return inboundint1;
	}
	
	public int getResourceCount(int nRsrcType, int nProperty)
	{
		inboundint1 = 0;

		if (chantThread != null)
		{
	        Object[] args = {new Integer(nRsrcType), new Integer(nProperty)};

	        chantThread.postJChantThread(2007, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundint1;
	}
	
	/**
	 * Returns null rather than an empty array when no reply is written or no thread is attached.
	 */
	public byte[] getResourceByteArrayProperty(int nRsrcType, int nRsrcID, int nPrptyID)
	{
		inboundbytearray1 = null;

		if (chantThread != null)
		{
	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID), new Integer(nPrptyID)};

	        chantThread.postJChantThread(2008, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundbytearray1;
	}
	
	/**
	 * The only getter using the long slot; the long getters of JChantTTSEvent read through it.
	 */
	public long getResourceLargeNumberProperty(int nRsrcType, int nRsrcID, int nPrptyID)
	{
		inboundlong1 = 0;

		if (chantThread != null)
		{
	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID), new Integer(nPrptyID)};

	        chantThread.postJChantThread(2009, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundlong1;
	}
	
	public int getResourceNumberProperty(int nRsrcType, int nRsrcID, int nPrptyID)
	{
		inboundint1 = 0;

		if (chantThread != null)
		{
	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID), new Integer(nPrptyID)};

	        chantThread.postJChantThread(2010, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundint1;
	}

	public String getResourceStringProperty(int nRsrcType, int nRsrcID, int nPrptyID)
	{
		// Defaults to an empty string, not null.
		inboundstring1 = "";

		if (chantThread != null)
		{
	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID), new Integer(nPrptyID)};

	        chantThread.postJChantThread(2011, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundstring1;
	}

	public String getStringProperty(int nProperty)
	{
		inboundstring1 = "";

		if (chantThread != null)
		{
	        Object[] args = {new Integer(nProperty)};

	        chantThread.postJChantThread(2012, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundstring1;
	}
	
	public void importResource(int nRsrcType, String sKeyName, String sPrptyName)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nRsrcType), sKeyName, sPrptyName};

	        chantThread.postJChantThread(2013, this, args);
		}
		
		else lastError = -2147467262;
	}

	/**
	 * Command resources are run by the table without posting, and the table's result goes to
	 * lastError.
	 */
	public void invokeResource(int nRsrcType, int nRsrcID)
	{
		if (chantThread != null)
		{
			switch (nRsrcType)
			{
			case ChantSpeechResource.CSRCommand:
				if (commandTable != null)
				{
					lastError = commandTable.invokeCommand (nRsrcID);
	
					return;
				}
				break;

			default:
				break;
			}

	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID)};

	        chantThread.postJChantThread(2014, this, args);
		}
	    else lastError = -2147467262;
	}

	/**
	 * For command resources the answer comes straight from the table without posting and lastError
	 * is left unchanged; with no table the result is false.
	 */
	public boolean isResourceEnabled (int nRsrcType, int nRsrcID)
	{
		inboundboolean1 = false;

		if (chantThread != null)
		{
			switch (nRsrcType)
			{
			case ChantSpeechResource.CSRCommand:
				if (commandTable != null)
					return commandTable.isEnabled(nRsrcID);
				else return false;
			}			

	        Object[] args = {new Integer(nRsrcType), new Integer(nRsrcID)};

	        chantThread.postJChantThread(2015, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundboolean1;
	}

	public boolean isSupported(int nFeature, int nValue)
	{
		inboundboolean1 = false;

      	if (chantThread != null)
		{
	        Object[] args = {new Integer(nFeature), new Integer(nValue)};

	        chantThread.postJChantThread(2016, this, args);
		}
		
		else lastError = -2147467262;

 		return inboundboolean1;
	}

	public void pausePlayback()
	{
		if (chantThread != null)
    		chantThread.postJChantThread(2017, this);

		else lastError = -2147467262;
	}
	
	public void registerCallback(int nChantCallback)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nChantCallback)};

	        chantThread.postJChantThread(2018, this, args);
		}
		
		else lastError = -2147467262;
	}

	/**
	 * Message codes 2019 and 2021 are never posted in this class: this method and retainResource
	 * call their natives directly on the calling thread instead.
	 */
	public void removeResource(int nRsrcType, int nRsrcID)
	{
		if (chantThread != null)
		{
			switch (nRsrcType)
			{
			case ChantSpeechResource.CSRCommand:
				if (commandTable != null)
				{
					lastError = commandTable.removeCommand(nRsrcID);
	
					return;
				}
				break;

			default:
				break;
			}

			// The native call's return value becomes lastError.
			lastError = JChantTTS.RemoveResource(this.toString(), this, nRsrcType, nRsrcID);
	    }
		
		else lastError = -2147467262;
	}

	public void resumePlayback()
	{
		if (chantThread != null)
    		chantThread.postJChantThread(2020, this);

		else lastError = -2147467262;
	}

	/**
	 * Calls RetainResource directly and returns inboundint1 as it stands afterwards, not the
	 * native call's own return value.
	 */
	public int retainResource(int nRsrcType, int nRsrcID)
	{
		inboundint1 = 0;

		if (chantThread != null)
			JChantTTS.RetainResource(this.toString(), this, nRsrcType, nRsrcID);
		else lastError = -2147467262;

		return inboundint1;
	}
	public void setCallbackFunction(JChantTTSEvents cbHandler, Object cbObject, Object cbData)
	{
		// Stored before the post and even when chantThread is null, so hasEvent sees the new
		// handler in either case.
		callbackHandler = cbHandler;
		callbackObject = cbObject;
		callbackData = cbData;

		if (chantThread != null)
    		chantThread.postJChantThread(2022, this);

		else lastError = -2147467262;
	}
	
	public void setMuteOn (boolean bVal)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Boolean(bVal)};

	        chantThread.postJChantThread(2023, this, args);
		}
		
		else lastError = -2147467262;
	}

	public void setNumberProperty(int nProperty, int nVal)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nProperty),  new Integer(nVal)};

	        chantThread.postJChantThread(2024, this, args);
		}
		
		else lastError = -2147467262;
	}

	public void setStringProperty(int nProperty, String sVal)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nProperty), sVal};

	        chantThread.postJChantThread(2025, this, args);
		}
		
		else lastError = -2147467262;
	}

	public void showDialog(int nDlgType, Object parent, String sTitle)
	{
		if (chantThread != null)
		{
			String className;
			String javaTitle;

			// Reset so the posted owner handle is 0 unless GetOwnerHandleFor writes one into
			// inboundint1; a parent that is not a Frame always yields 0.
			inboundint1 = 0;

			// Class.isInstance is false for null, so a null parent skips the owner lookup.
			if (Frame.class.isInstance(parent) && (((Frame) parent).getTitle().length()>=0)) 
			{
				className = "";
				javaTitle = ((Frame) parent).getTitle();

				GetOwnerHandleFor(this.toString(), this, javaTitle);
			}

			// sTitle is posted as given; the Frame's own title serves only the owner lookup.
			Object[] args = {new Integer(nDlgType), new Integer(inboundint1), sTitle};
	
			chantThread.postJChantThread(2026, this, args);
		}
		
		else lastError = -2147467262;
	}
	
	public void startPlayback (String sText)
	{
		// Defaults nVolume 3, nSpeed -1 and nDnrFlags 0, so startPlayback("Hi") posts {"Hi", 0, 3,
		// -1, 0, 4, -1, 0}.
		startPlayback (sText, 3, -1, 0);
	}

	public void startPlayback (String sText, int nVolume, int nSpeed, int nDnrFlags)
	{
		if (chantThread != null)
		{
            // Eight values in a fixed order with 0, -1, 0 and 4 filled in at slots two, four, five
            // and six; any reorder here must be matched by whatever reads message 2027.
            Object[] args = {sText, new Integer(0), new Integer(nVolume), new Integer(-1),
            		                                new Integer(0), new Integer(4), new Integer(nSpeed), new Integer(nDnrFlags)};

            chantThread.postJChantThread(2027, this, args);
		}
		
		else lastError = -2147467262;
	}
	
	public void startPlayback (byte[] baText, int nVolume, int nSpeed, int nDnrFlags, int nDnrVal, int nLen)
	{
		if (chantThread != null)
		{
            // Unlike the string form, the caller's values fill slots two to four, with 0 and 4
            // inserted before nDnrVal and nLen.
            Object[] args = {baText, new Integer(nVolume), new Integer(nSpeed), new Integer(nDnrFlags),
    		                                   new Integer(0), new Integer(4), new Integer(nDnrVal), new Integer(nLen)};

            chantThread.postJChantThread(2028, this, args);
		}
		
		else lastError = -2147467262;
	}
	
	public void startPlayback (String sText, int nVolume, String sKeyName, int nSpeed, int nDnrFlags, int nDnrVal)
	{
		if (chantThread != null)
		{
            // Same layout as message 2027 except that sKeyName takes the fifth slot and the last
            // three are nSpeed, nDnrFlags and nDnrVal.
            Object[] args = {sText, new Integer(0), new Integer(nVolume), new Integer(-1), sKeyName,
            		                                   new Integer(nSpeed), new Integer(nDnrFlags), new Integer(nDnrVal)};

            chantThread.postJChantThread(2029, this, args);
		}
		
		else lastError = -2147467262;
	}
	
	public void startPlayback (byte[] baText, int nVolume, int nSpeed, int nDnrFlags, String sKeyName, int nDnrVal1, int nDnrVal2, int nDnrVal3)
	{
		if (chantThread != null)
		{
            // All eight slots come from the caller; none are fixed.
            Object[] args = {baText, new Integer(nVolume), new Integer(nSpeed), new Integer(nDnrFlags), sKeyName,
            		                                   new Integer(nDnrVal1), new Integer(nDnrVal2), new Integer(nDnrVal3)};

            chantThread.postJChantThread(2030, this, args);
		}
		
		else lastError = -2147467262;
	}
	
	public void stopPlayback()
	{
		if (chantThread != null)
    		chantThread.postJChantThread(2031, this);

		else lastError = -2147467262;
	}

	public void unregisterCallback(int nChantCallback)
	{
		if (chantThread != null)
		{
	        Object[] args = {new Integer(nChantCallback)};

	        chantThread.postJChantThread(2032, this, args);
		}
		
		else lastError = -2147467262;
	}
	
	//********** JChantTTS native callback methods **********
	public void hasEvent()
	{
		// A new thread is started per event, so the handler never runs on the notifying thread,
		// and two events may be handled at once and in either order.
		new Thread()
		{
			public void run()
			{
				// The callback fields are read when the thread runs, not when the event arrives,
				// so a handler installed in between receives the event.
				if (callbackHandler != null)
					callbackHandler.hasEvent(callbackObject, callbackData);
			};
		}.start();
	}
	
}
