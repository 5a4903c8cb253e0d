package com.tellavik;

/**
 * Thin view of one engine resource that holds only its ID and owner. Every getter queries the
 * owner again, and failures show up as 0 or "" plus the owner's lastError.
 */
public class JChantTTSEngine 
{
	int m_nEngineID;
	JChantTTS m_oJChantTTS;

	public JChantTTSEngine (JChantTTS oJChantTTS, int nEngineID)
	{
		m_nEngineID = nEngineID;
		m_oJChantTTS = oJChantTTS;
	}

	public void finalize()
    {
		// Only drops references; no native state is released here.
		m_nEngineID = 0;
		
		m_oJChantTTS = null;
     }

	public int getAge()
	{
		// Number and string property IDs are separate spaces: 33 means age as a number but speaker
		// as a string, and 34 means API as a number but style as a string.
		return m_oJChantTTS.getResourceNumberProperty(33, m_nEngineID, 0);
	}

	public int getAPI()
	{
		return m_oJChantTTS.getResourceNumberProperty(34, m_nEngineID, 0);
	}

	public String getDialect()
	{
		return m_oJChantTTS.getResourceStringProperty(29, m_nEngineID, 0);
	}

	public String getEngine()
	{
		return m_oJChantTTS.getResourceStringProperty(28, m_nEngineID, 0);
	}

	public int getEngineFeatures()
	{
		return m_oJChantTTS.getResourceNumberProperty(35, m_nEngineID, 0);
	}

	public int getFeatures()
	{
		return m_oJChantTTS.getResourceNumberProperty(36, m_nEngineID, 0);
	}

	public int getGender()
	{
		return m_oJChantTTS.getResourceNumberProperty(37, m_nEngineID, 0);
	}

	public String getID()
	{
		return m_oJChantTTS.getResourceStringProperty(30, m_nEngineID, 0);
	}

	public int getInterfaces()
	{
		return m_oJChantTTS.getResourceNumberProperty(38, m_nEngineID, 0);
	}

	public int getLanguageID()
	{
		return m_oJChantTTS.getResourceNumberProperty(39, m_nEngineID, 0);
	}

	public String getMfgName()
	{
		return m_oJChantTTS.getResourceStringProperty(31, m_nEngineID, 0);
	}

	public String getProductName()
	{
		return m_oJChantTTS.getResourceStringProperty(32, m_nEngineID, 0);
	}

	public String getSpeaker()
	{
		return m_oJChantTTS.getResourceStringProperty(33, m_nEngineID, 0);
	}

	public String getStyle()
	{
		return m_oJChantTTS.getResourceStringProperty(34, m_nEngineID, 0);
	}
}
