/*
 * Wraps one event, identified by an ID, and reads its fields from the shared JChantSR on demand.
 * Int values come through getResourceNumberProperty, long values such as timestamps through
 * getResourceLargeNumberProperty, the buffer through getResourceByteArrayProperty, and text
 * through getResourceStringProperty. Each read is keyed by the event ID with the other indexes 0.
 * Alternates and words of the event are reached through factory methods that build new wrappers
 * over the same JChantSR and event ID. Nothing is cached, so repeated calls go back to JChantSR
 * each time.
 */
package com.tellavik;

public class JChantSREvent
{
	public JChantSREvent(JChantSR oJChantSR, int nEventID)
	{
		m_nEventID = nEventID;

		m_oJChantSR = oJChantSR;
	}

	public void finalize()
	{
		m_nEventID = 0;

		m_oJChantSR = null;
	}

	public int getBookMarkNum()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventBookMarkNum, m_nEventID, 0, 0));
	}

	public int getBookMarkOption()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventBookMarkOption, m_nEventID, 0, 0));
	}

	public byte [] getBuffer()
	{
		return(m_oJChantSR.getResourceByteArrayProperty(ChantResourceNumberProperty.CRNEventBuffer, m_nEventID, 0, 0));
	}

	public int getBytes()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventBytes, m_nEventID, 0, 0));
	}

	public int getChantCallback()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventChantCallback, m_nEventID, 0, 0));
	}

	public boolean getEOF()
	{
		// Turns the numeric property into a boolean: 0 gives false, and any other value, such as 1
		// or -1, gives true.
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventEOF, m_nEventID, 0, 0) != 0 ? true : false);
	}

	public int getFlags()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventFlags, m_nEventID, 0, 0));
	}

	public int getID()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventID, m_nEventID, 0, 0));
	}

	public int getInterference()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventInterference, m_nEventID, 0, 0));
	}

	/**
	 * Read through the large-number getter, so the result is a long, unlike the int getters around
	 * it.
	 */
	public long getLeft()
	{
		return(m_oJChantSR.getResourceLargeNumberProperty(ChantResourceNumberProperty.CRNEventLeft, m_nEventID, 0, 0));
	}

	public int getLevel()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventLevel, m_nEventID, 0, 0));
	}

	/**
	 * Reads CRNEventNumberProperty only; CRNEventNumberPropertyVal is read separately by
	 * getNumberPropertyVal, so the two come from two calls.
	 */
	public int getNumberProperty()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventNumberProperty, m_nEventID, 0, 0));
	}

	public int getNumberPropertyVal()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventNumberPropertyVal, m_nEventID, 0, 0));
	}

	public long getProcessed()
	{
		return(m_oJChantSR.getResourceLargeNumberProperty(ChantResourceNumberProperty.CRNEventProcessed, m_nEventID, 0, 0));
	}

	public int getProgress()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventProgress, m_nEventID, 0, 0));
	}

	public int getReason()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventReason, m_nEventID, 0, 0));
	}

	public int getResourceID()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventResourceID, m_nEventID, 0, 0));
	}

	/**
	 * Despite its name, this reads the number property CRNEventStringProperty and returns an int;
	 * getStringPropertyVal reads the separate string property CRSEventStringPropertyVal.
	 */
	public int getStringProperty()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventStringProperty, m_nEventID, 0, 0));
	}

	public long getTimeStampBegin()
	{
		return(m_oJChantSR.getResourceLargeNumberProperty(ChantResourceNumberProperty.CRNEventTimeStampBegin, m_nEventID, 0, 0));
	}

	public long getTimeStampEnd()
	{
		return(m_oJChantSR.getResourceLargeNumberProperty(ChantResourceNumberProperty.CRNEventTimeStampEnd, m_nEventID, 0, 0));
	}

	public int getTraining()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventTraining, m_nEventID, 0, 0));
	}

	public int getIUnknownResult()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventIUnknownResult, m_nEventID, 0, 0));
	}

	public String getAnnotatedPhrase()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEventAnnotatedPhrase, m_nEventID, 0, 0));
	}

	public String getCommand()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEventCommand, m_nEventID, 0, 0));
	}

	public String getFile()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEventFile, m_nEventID, 0, 0));
	}

	public String getPhrase()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEventPhrase, m_nEventID, 0, 0));
	}

	public String getPhonemes()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEventPhonemes, m_nEventID, 0, 0));
	}

	public String getStringPropertyVal()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEventStringPropertyVal, m_nEventID, 0, 0));
	}

	public String getText()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEventText, m_nEventID, 0, 0));
	}

	/**
	 * Passes the caller's property ID through with this event's ID as the first index, so the
	 * count is scoped to this event.
	 */
	public int getResourceCount(int nPropertyID)
	{
		return(m_oJChantSR.getResourceCount(nPropertyID, m_nEventID, 0));
	}

	/**
	 * Creates a new alternate wrapper on each call from this event's ID and the given alternate
	 * ID; no range check is made here, so the ID is passed on as given.
	 */
	public JChantAlternate getChantAlternate(int nAlternateID)
	{
		JChantAlternate oJChantAlternate = new JChantAlternate(m_oJChantSR, m_nEventID, nAlternateID);

		return(oJChantAlternate);
	}

	/**
	 * Creates a separate word wrapper on each call from the event ID and the word ID, with 0 as
	 * the fourth argument.
	 */
	public JChantWord getChantWord(int nWordID)
	{
		JChantWord oJChantWord = new JChantWord(m_oJChantSR, m_nEventID, nWordID, 0);

		return(oJChantWord);
	}

	/**
	 * Used as the first index in every query and as the parent ID handed to alternate and word
	 * wrappers; it is zeroed by finalize.
	 */
	int m_nEventID;
	JChantSR m_oJChantSR;
}
