package com.tellavik;

/**
 * Mutable argument record for one scripted control action. The constructor sets the target
 * resource, function and next resource; the other fields are filled in later through setters.
 */
public class JCTArg
{
	// ---[ Constants and Fields ]-----------------------------------------------------------------

	private int chantResourceFunction;
	private int chantSpeechResource;
	private int collectionIndex;
	private String collectionName;
	private int controlStyle;
	private String descriptor;
	private JChantControl chantControl;
	private int menuIndex;
	private int nextResourceID;
	private int option;
	private int resourceID;
	private int vocabID;
	private int vocabType;
	private int scrollMessage;
	private int vKey;
	private int aVKey;
	private int x;
	private int y;


	// ---[ Constructors ]-------------------------------------------------------------------------

	public JCTArg()
	{
	}


	
	/** Construct a JCTArg.
	 *
	 * @param resource The id of the resource to be controlled
	 *
	 * @param descriptor A short string describing the effect of the command
	 *
	 * @param controlObjectFunction The constant defining the
	 * function of the scripted action when executed
	 *
	 * @param nextResourceId The resource ID of the next resource to be controlled for multi-stroke ScriptedFunctions, 0 otherwise
	 *
	 */
	public JCTArg(int resource, String descriptor, int controlObjectFunction, int nextResourceId)
	{
		// The resource is a ChantSpeechResource code and the function is a ChantResourceFunction
		// code. Neither value is checked here.
		this.chantSpeechResource  = resource;
		this.descriptor           = descriptor;
		this.chantResourceFunction = controlObjectFunction;
		this.nextResourceID       = nextResourceId;
		// Everything besides the four parameters starts at 0 or null. collectionName is not
		// assigned here, so it stays null until setCollectionName is called.
		this.controlStyle         = 0;
		this.chantControl         = null;
		this.option               = 0;
		this.scrollMessage        = 0;
		this.menuIndex            = 0;
		this.collectionIndex      = 0;
		this.vKey                 = 0;
		this.aVKey                = 0;
		this.x                    = 0;
		this.y                    = 0;
	  	this.resourceID           = 0;
		this.vocabID              = 0;
		this.vocabType            = 0;
	}

	// ---[ Get Methods ]--------------------------------------------------------------------------

	/** The function of the scripted action.
	 */
	public int getChantResourceFunction()
	{
		return this.chantResourceFunction;
	}



	/** The resource to act upon eg. menu, combobox etc.
	 */
	public int getChantSpeechResource()
	{
		return this.chantSpeechResource;
	}



	/** The index of the item in the list or collection.
	 */
	public int getCollectionIndex()
	{
		return this.collectionIndex;
	}



	/** The name of the item in the list or collection.
	 */
	public String getCollectionName()
	{
		// Null unless setCollectionName has been called, whichever constructor was used.
		return this.collectionName;
	}



	/** The style used for controlling the text to be appended.
	 */
	public int getControlStyle()
	{
		return this.controlStyle;
	}



	/** The descriptive text associated with a scripting action.
	 */
	public String getDescriptor()
	{
		return this.descriptor;
	}



	/** The last active chantControl in a sequence of controls.
	 */
	public JChantControl getChantControl()
	{
		// Null until setChantControl is called.
		return this.chantControl;
	}



	/** The index into the whole list of menu items.
	 */
	public int getMenuIndex()
	{
		return this.menuIndex;
	}



	/** The next Resource ID for a multi-stroke control, otherwise zero.
	 */
	public int getNextResourceID()
	{
		// 0 means the action finishes in a single step. A nonzero value names the resource the
		// next step acts on.
		return this.nextResourceID;
	}



	/** The option value of the scripted action.
	 */
	public int getOption()
	{
		return this.option;
	}



	/** The ID of a loaded VocabList.
	 */
	public int getResourceID()
	{
		return this.resourceID;
	}



	/** The vocabulary ID associated with either a CSRCommandVocab or a CSRDictationVocab.
	 */
	public int getVocabID()
	{
		return this.vocabID;
	}



	/** The vocabulary type: dictation or command and control.
	 */
	public int getVocabType()
	{
		return this.vocabType;
	}



    /** The message index from the scrollbar message list.
	 */
	public int getScrollMessage()
	{
		return this.scrollMessage;
	}



    /** The vkey or keystroke value.
	 */
	public int getVKey()
	{
		return this.vKey;
	}



    /** The active vkey or keystroke value.
	 */
	public int getAVKey()
	{
		return this.aVKey;
	}



    /** The x position.
	 */
	public int getx()
	{
		return this.x;
	}

    /** The y position.
	 */
	public int gety()
	{
		return this.y;
	}

	// ---[ Set Methods ]--------------------------------------------------------------------------




	/** Set the chantControl in a sequence of controls.
	 */
	public void setChantControl(JChantControl chantControl)
	{
		this.chantControl = chantControl;
	}



	/** Set the control style.
	 */
	public void setControlStyle(int controlStyle)
	{
		this.controlStyle = controlStyle;
	}



	/** Set the index of the item in the list or collection.
	 */
	public void setCollectionIndex(int collectionIndex)
	{
		this.collectionIndex = collectionIndex;
	}



	/** Set the name of the item in the list or collection.
	 */
	public void setCollectionName(String collectionName)
	{
		this.collectionName = collectionName;
	}



	/** Set the index into the whole list of menu items.
	 */
	public void setMenuIndex(int menuIndex)
	{
		this.menuIndex = menuIndex;
	}



	/** Set the next resource ID after controlling an item that required
	 *  a multi-stroke method call eg. select from a combobox list.
	 */
	public void setNextResourceID(int nextResourceID)
	{
		// This overwrites the value passed to the constructor. Setting it to 0 ends a multi-stroke
		// sequence.
		this.nextResourceID = nextResourceID;
	}



	/** Set the option value of the scripted action.
	 */
	public void setOption(int option)
	{
		this.option = option;
	}



	/** set the ID of a loaded VocabList.
	 */
	public void setResourceID(int resourceID)
	{
		this.resourceID = resourceID;
	}



	/** set the vocabulary ID associated with either a CSRCommandVocab or a CSRDictationVocab.
	 */
	public void setVocabID(int vocabID)
	{
		this.vocabID = vocabID;
	}



	/** Set the vocabulary type associated with either a CSRCommandVocab or a CSRDictationVocab.
	 */
	public void setVocabType(int vocabType)
	{
		this.vocabType = vocabType;
	}



	/** Set the message index from the scrollbar message list.
	 */
	public void setScrollMessage(int scrollMessage)
	{
		this.scrollMessage = scrollMessage;
	}



	/** Set the active virtual keycode.
	 */
	public void setAVKey(int aVKey)
	{
		this.aVKey = aVKey;
	}



	/** Set the virtual keycode.
	 */
	public void setVKey(int vKey)
	{
		this.vKey = vKey;
	}



	/** Set the x position.
	 */
	public void setx(int x)
	{
		this.x = x;
	}


	/** Set the y position.
	 */
	public void sety(int y)
	{
		this.y = y;
	}
}
