package com.tellavik;

/**
 * View of one event resource by ID. Nothing is cached; each getter is a fresh query through the
 * owning JChantTTS, using sub-ID 0.
 */
public class JChantTTSEvent 
{
	int m_nEventID;
	JChantTTS m_oJChantTTS;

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
		return m_oJChantTTS.getResourceNumberProperty(44, m_nEventID, 0);
	}

	public byte[] getBuffer()
	{
		return m_oJChantTTS.getResourceByteArrayProperty(46, m_nEventID, 0);
	}

	public int getByteOffset()
	{
		return m_oJChantTTS.getResourceNumberProperty(47, m_nEventID, 0);
	}
	
	public int getBytes()
	{
		return m_oJChantTTS.getResourceNumberProperty(48, m_nEventID, 0);
	}
	
	public int getChantCallback()
	{
		return m_oJChantTTS.getResourceNumberProperty(49, m_nEventID, 0);
	}

	public short getCurrentPhonemeID()
	{
		// Narrowing casts keep only the low bits. For example, 0x12340041 becomes the short
		// 0x0041, and 200 cast to byte becomes -56.
		return (short) m_oJChantTTS.getResourceNumberProperty(50, m_nEventID, 0);
	}
	
	public int getCurrentViseme()
	{
		return m_oJChantTTS.getResourceNumberProperty(51, m_nEventID, 0);
	}
	
	public int getDuration()
	{
		return m_oJChantTTS.getResourceNumberProperty(52, m_nEventID, 0);
	}
	
	public short getEnginePhoneme()
	{
		return (short) m_oJChantTTS.getResourceNumberProperty(53, m_nEventID, 0);
	}
	
	public boolean getEOF()
	{
		// Any nonzero value counts as true.
		return (m_oJChantTTS.getResourceNumberProperty(54, m_nEventID, 0) != 0);
	}

	public int getFlags()
	{
		return m_oJChantTTS.getResourceNumberProperty(55, m_nEventID, 0);
	}
	
	public boolean getFlush()
	{
		return (m_oJChantTTS.getResourceNumberProperty(56, m_nEventID, 0) != 0);
	}
	
	public int getHints()
	{
		return m_oJChantTTS.getResourceNumberProperty(57, m_nEventID, 0);
	}
	
	public int getID()
	{
		return m_oJChantTTS.getResourceNumberProperty(58, m_nEventID, 0);
	}
	
	public char getIPAPhoneme()
	{
		return (char) m_oJChantTTS.getResourceNumberProperty(60, m_nEventID, 0);
	}

	public byte getJawOpen()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(62, m_nEventID, 0);
	}

	public long getLeft()
	{
		// Uses the 64-bit path; an int getter would truncate these values.
		return m_oJChantTTS.getResourceLargeNumberProperty(63, m_nEventID, 0);
	}
	
	public int getLength()
	{
		return m_oJChantTTS.getResourceNumberProperty(64, m_nEventID, 0);
	}

	public int getLevel()
	{
		return m_oJChantTTS.getResourceNumberProperty(65, m_nEventID, 0);
	}

	public byte getLipTension()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(66, m_nEventID, 0);
	}
	
	public byte getMouthHeight()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(67, m_nEventID, 0);
	}

	public byte getMouthUpturn()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(68, m_nEventID, 0);
	}
	
	public byte getMouthWidth()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(69, m_nEventID, 0);
	}
	
	public short getNextPhonemeID()
	{
		return (short) m_oJChantTTS.getResourceNumberProperty(70, m_nEventID, 0);
	}
	
	public int getNextViseme()
	{
		return m_oJChantTTS.getResourceNumberProperty(71, m_nEventID, 0);
	}
	
	public int getNumberProperty()
	{
		return m_oJChantTTS.getResourceNumberProperty(72, m_nEventID, 0);
	}
	
	public int getNumberPropertyVal()
	{
		return m_oJChantTTS.getResourceNumberProperty(73, m_nEventID, 0);
	}
	
	public int getPosition()
	{
		return m_oJChantTTS.getResourceNumberProperty(74, m_nEventID, 0);
	}
	
	public long getProcessed()
	{
		return m_oJChantTTS.getResourceLargeNumberProperty(75, m_nEventID, 0);
	}

	public int getProgress()
	{
		return m_oJChantTTS.getResourceNumberProperty(76, m_nEventID, 0);
	}

	public int getReason()
	{
		return m_oJChantTTS.getResourceNumberProperty(77, m_nEventID, 0);
	}
	
	/**
	 * Returns the numeric ID of the changed property; its value is read separately through
	 * getStringPropertyVal.
	 */
	public int getStringProperty()
	{
		return m_oJChantTTS.getResourceNumberProperty(79, m_nEventID, 0);
	}
	
	public byte getTeethLowerVisible()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(80, m_nEventID, 0);
	}

	public byte getTeethUpperVisible()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(81, m_nEventID, 0);
	}

	public long getTimeStamp()
	{
		return m_oJChantTTS.getResourceLargeNumberProperty(82, m_nEventID, 0);
	}

	public byte getTonguePosn()
	{
		return (byte) m_oJChantTTS.getResourceNumberProperty(85, m_nEventID, 0);
	}
	
	public String getBookMarkString()
	{
		// String IDs form their own space, so 36 here is unrelated to number property 36.
		return m_oJChantTTS.getResourceStringProperty(36, m_nEventID, 0);
	}
	
	public String getCurrentPhoneme()
	{
		return m_oJChantTTS.getResourceStringProperty(38, m_nEventID, 0);
	}
	
	public String getFile()
	{
		return m_oJChantTTS.getResourceStringProperty(39, m_nEventID, 0);
	}
	
	public String getNextPhoneme()
	{
		return m_oJChantTTS.getResourceStringProperty(40, m_nEventID, 0);
	}
	
	public String getStringPropertyVal()
	{
		return m_oJChantTTS.getResourceStringProperty(43, m_nEventID, 0);
	}
}
