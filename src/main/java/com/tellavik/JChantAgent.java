package com.tellavik;

/** A high level abstraction of a speech-enabled chant agent,
 * whose requests are posted to a JChantThread.
 */
public class JChantAgent
{
	// ---[ Fields ]-------------------------------------------------------------------------------

	private int lastError;
	private JChantThread chantThread;
	public int inboundint1;
	public String inboundstring1;


	// ---[ Constructors ]-------------------------------------------------------------------------

	/** Allocate a chant agent object with the default threading model.
	 */
	public JChantAgent()
	{
		// false selects the default threading model.
		this.attachThread(false);
	}



	/** Allocate a chant agent object with the specified threading model.
	 */
	public JChantAgent(boolean separateThread)
	{
		this.attachThread(separateThread);
	}



	// ---[ Methods: General ]---------------------------------------------------------------------

	/** Reclaim any system resources when this object is finalized. */
	public void finalize()
	{
		// 3007: shutdown request
		this.chantThread.postJChantThread(3007, this);
		this.chantThread.unregister(this);
		this.chantThread.postJChantThread();
		this.chantThread = null;
	}



	/** Obtain the JChantAgent thread, and instruct it 
	 * to retain a reference to this chant agent object. */
	private void attachThread(boolean separateThread)
	{
		// The thread is created or reused by the static init. If oJChantAgentThread stays null,
		// every request records -2147467262 instead of posting.
		JChantThread.init(separateThread);
		this.chantThread = JChantThread.oJChantAgentThread;
		if (this.chantThread != null) { this.chantThread.register(this); }
	}



	/** If the thread is not able to execute the command, an error will occur.
	 * Obtain the last error code by calling this method.
	 */
	public int getLastError()
	{
		// Only the no-thread path in this class assigns lastError. Otherwise it keeps its previous
		// value unless the thread sets it.
		return(this.lastError);
	}



	// ---[ Methods: Native ]---------------------------------------------------------------------



	/** Get a number chant agent property. */
	public static native int GetNumberProperty(String ocxClsid, JChantAgent chantAgent, int type);



	/** Set an image to display. */
	public static native int SetImage(String ocxClsid, JChantAgent chantAgent, int imageID, String icon, int left, int top, int width);



	/** Set a number chant agent property. */
	public static native int SetNumberProperty(String ocxClsid, JChantAgent chantAgent, int type, int value);



	/** Set a string chant agent property. */
	public static native int SetStringProperty(String ocxClsid, JChantAgent chantAgent, int type, String value);



	/** Set the mouth appearance from TTS mouth values.
	 */
	public static native int SetTTSMouth(String ocxClsid, JChantAgent chantAgent, byte mouthHeight, byte mouthWidth, byte mouthUpturn, byte jawOpen, byte tonguePosn, byte lipTension, byte teethUpperVisible, byte teethLowerVisible);



	/** Set the mouth appearance from a TTS viseme.
	 */
	public static native int SetViseme(String ocxClsid, JChantAgent chantAgent, int viseme, int duration);



	/** Show the chant agent.
	 */
	public static native int Show(String ocxClsid, JChantAgent chantAgent, int chantControlStyle, boolean play, String action);



    /** Release the underlying object. */
    public static native int Delete(String ocxClsid, JChantAgent chantAgent);



    /** Dispatch a message for this chant agent. */
    public static native int OSDispatchMessage(String ocxClsid, JChantAgent chantAgent);



	// ---[ Interface Methods ]--------------------------------------------------------------------
	// Each request is posted to the thread by a numeric code; -2147467262 is recorded
	// as the last error when no thread is available.

	public int getNumberProperty(int prop)
	{
		// The result is reset first so a failed or missing reply returns 0 instead of a value left
		// from an earlier call. The thread is expected to fill inboundint1 before this method
		// returns.
		this.inboundint1 = 0;
		if (this.chantThread != null)
		{
			Object obj[] = new Object[1];
			obj[0] = new Integer(prop);
			this.chantThread.postJChantThread(3000, this, obj);
		}
		else this.lastError = -2147467262;
		return this.inboundint1;
	}



	public void setImage(int imageID)
	{
		// The shorter overloads fill the missing arguments with an empty icon and zero position
		// and width.
		this.setImage(imageID, "", 0, 0, 0);
	}

	public void setImage(int imageID, String icon)
	{
		this.setImage(imageID, icon, 0, 0, 0);
	}

	public void setImage(int imageID, String icon, int left)
	{
		this.setImage(imageID, icon, left, 0, 0);
	}

	public void setImage(int imageID, String icon, int left, int top, int width)
	{
		if (this.chantThread != null)
		{
			Object obj[] = new Object[5];
			obj[0] = new Integer(imageID);
			obj[1] = icon;
			obj[2] = new Integer(left);
			obj[3] = new Integer(top);
			obj[4] = new Integer(width);
			this.chantThread.postJChantThread(3001, this, obj);
		}
		else this.lastError = -2147467262;
	}



	public void setNumberProperty(int prop, int value)
	{
		if (this.chantThread != null)
		{
			Object obj[] = new Object[2];
			obj[0] = new Integer(prop);
			obj[1] = new Integer(value);
			this.chantThread.postJChantThread(3002, this, obj);
		}
		else this.lastError = -2147467262;
	}



	public void setStringProperty(int prop, String value)
	{
		if (this.chantThread != null)
		{
			Object obj[] = new Object[2];
			obj[0] = new Integer(prop);
			obj[1] = value;
			this.chantThread.postJChantThread(3003, this, obj);
		}
		else this.lastError = -2147467262;
	}



	/**
	 * The eight mouth values are boxed in the order the native SetTTSMouth declares them.
	 * Reordering them here would swap features.
	 */
	public void setTTSMouth(byte mouthHeight, byte mouthWidth, byte mouthUpturn, byte jawOpen, byte tonguePosn, byte lipTension, byte teethUpperVisible, byte teethLowerVisible)
	{
		if (this.chantThread != null)
		{
			Object obj[] = new Object[8];
			obj[0] = new Byte(mouthHeight);
			obj[1] = new Byte(mouthWidth);
			obj[2] = new Byte(mouthUpturn);
			obj[3] = new Byte(jawOpen);
			obj[4] = new Byte(tonguePosn);
			obj[5] = new Byte(lipTension);
			obj[6] = new Byte(teethUpperVisible);
			obj[7] = new Byte(teethLowerVisible);
			this.chantThread.postJChantThread(3004, this, obj);
		}
		else this.lastError = -2147467262;
	}



	public void setViseme(int viseme, int duration)
	{
		if (this.chantThread != null)
		{
			Object obj[] = new Object[2];
			obj[0] = new Integer(viseme);
			obj[1] = new Integer(duration);
			this.chantThread.postJChantThread(3005, this, obj);
		}
		else this.lastError = -2147467262;
	}



	public void show(int chantControlStyle, boolean play)
	{
		// An empty action string is what gets posted when no action is given.
		this.show(chantControlStyle, play, "");
	}



	public void show(int chantControlStyle, boolean play, String action)
	{
		if (this.chantThread != null)
		{
			Object obj[] = new Object[3];
			obj[0] = new Integer(chantControlStyle);
			obj[1] = new Boolean(play);
			obj[2] = action;
			this.chantThread.postJChantThread(3006, this, obj);
		}
		else this.lastError = -2147467262;
	}
}
