/*
 * Views one event, identified by an ID, through its parent JChantTTS, reading each field as a
 * resource property keyed by the event ID with 0 as the property ID. Number properties come back
 * as int and are narrowed by cast when the getter returns short, char or byte, turned into boolean
 * by comparing with zero, or read through the long getter for wide values; the buffer comes from
 * the byte-array getter and the text values from the string getter. Nothing is cached, so every
 * call reads through the parent at that moment.
 */
package com.tellavik;

public class JChantTTSEvent 
{
	int m_nEventID;
	JChantTTS m_oJChantTTS;

	/**
	 * Normally made by JChantTTS.getChantTTSEvent; it holds only the two references.
	 */
	public JChantTTSEvent (JChantTTS oJChantTTS, int nEventID)
	{
		m_nEventID = nEventID;
		m_oJChantTTS = oJChantTTS;
	}

	public void finalize()
    {
		m_nEventID = 0;
		
		m_oJChantTTS = null;
     }

	public int getBookMarkNum()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventBookMarkNum, m_nEventID, 0);
	}

	public byte[] getBuffer()
	{
		// Pairs a number-property constant with the byte-array getter; returns null, not an empty
		// array, when no reply is written.
		return m_oJChantTTS.getResourceByteArrayProperty(ChantResourceNumberProperty.CRNEventBuffer, m_nEventID, 0);
	}

	public int getByteOffset()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventByteOffset, m_nEventID, 0);
	}
	
	public int getBytes()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventBytes, m_nEventID, 0);
	}
	
	public int getChantCallback()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventChantCallback, m_nEventID, 0);
	}

	public short getCurrentPhonemeID()
	{
		// The cast keeps the low 16 bits, so 70000 becomes 4464 and 40000 becomes -25536;
		// getNextPhonemeID and getEnginePhoneme behave the same.
		return (short) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventCurrentPhonemeID, m_nEventID, 0);
	}
	
	public int getCurrentViseme()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventCurrentViseme, m_nEventID, 0);
	}
	
	public int getDuration()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventDuration, m_nEventID, 0);
	}
	
	public short getEnginePhoneme()
	{
		return (short) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventEnginePhoneme, m_nEventID, 0);
	}
	
	public boolean getEOF()
	{
		// Any nonzero value counts as true; 0, which is also what an unanswered query gives, is
		// false.
		return (m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventEOF, m_nEventID, 0) != 0);
	}

	public int getFlags()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventFlags, m_nEventID, 0);
	}
	
	public boolean getFlush()
	{
		return (m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventFlush, m_nEventID, 0) != 0);
	}
	
	public int getHints()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventHints, m_nEventID, 0);
	}
	
	public int getID()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventID, m_nEventID, 0);
	}
	
	public char getIPAPhoneme()
	{
		// Keeps the low 16 bits as an unsigned char, so -1 becomes character 0xFFFF.
		return (char) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventIPAPhoneme, m_nEventID, 0);
	}

	public byte getJawOpen()
	{
		// The byte cast keeps the low 8 bits: 200 becomes -56 and 256 becomes 0; the same holds
		// for the other byte getters.
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventJawOpen, m_nEventID, 0);
	}

	public long getLeft()
	{
		// One of three getters reading the long slot, so values beyond the int range are not cut
		// down.
		return m_oJChantTTS.getResourceLargeNumberProperty(ChantResourceNumberProperty.CRNEventLeft, m_nEventID, 0);
	}
	
	public int getLength()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventLength, m_nEventID, 0);
	}

	public int getLevel()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventLevel, m_nEventID, 0);
	}

	public byte getLipTension()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventLipTension, m_nEventID, 0);
	}
	
	public byte getMouthHeight()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventMouthHeight, m_nEventID, 0);
	}

	public byte getMouthUpturn()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventMouthUpturn, m_nEventID, 0);
	}
	
	public byte getMouthWidth()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventMouthWidth, m_nEventID, 0);
	}
	
	public short getNextPhonemeID()
	{
		return (short) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventNextPhonemeID, m_nEventID, 0);
	}
	
	public int getNextViseme()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventNextViseme, m_nEventID, 0);
	}
	
	public int getNumberProperty()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventNumberProperty, m_nEventID, 0);
	}
	
	public int getNumberPropertyVal()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventNumberPropertyVal, m_nEventID, 0);
	}
	
	public int getPosition()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventPosition, m_nEventID, 0);
	}
	
	public long getProcessed()
	{
		return m_oJChantTTS.getResourceLargeNumberProperty(ChantResourceNumberProperty.CRNEventProcessed, m_nEventID, 0);
	}

	public int getProgress()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventProgress, m_nEventID, 0);
	}

	public int getReason()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventReason, m_nEventID, 0);
	}
	
	public int getStringProperty()
	{
		// Reads an int through the number getter; the text itself is read by getStringPropertyVal.
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventStringProperty, m_nEventID, 0);
	}
	
	public byte getTeethLowerVisible()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventTeethLowerVisible, m_nEventID, 0);
	}

	public byte getTeethUpperVisible()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventTeethUpperVisible, m_nEventID, 0);
	}

	public long getTimeStamp()
	{
		return m_oJChantTTS.getResourceLargeNumberProperty(ChantResourceNumberProperty.CRNEventTimeStamp, m_nEventID, 0);
	}

	public byte getTonguePosn()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEventTonguePosn, m_nEventID, 0);
	}
	
	public String getBookMarkString()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEventBookMarkString, m_nEventID, 0);
	}
	
	public String getCurrentPhoneme()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEventCurrentPhoneme, m_nEventID, 0);
	}
	
	public String getFile()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEventFile, m_nEventID, 0);
	}
	
	public String getNextPhoneme()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEventNextPhoneme, m_nEventID, 0);
	}
	
	public String getStringPropertyVal()
	{
		// Returns "" when nothing answers, like the other string getters.
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEventStringPropertyVal, m_nEventID, 0);
	}
}
