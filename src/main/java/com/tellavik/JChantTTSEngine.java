/*
 * Views one engine, identified by an ID, through its parent JChantTTS: each getter calls
 * getResourceNumberProperty or getResourceStringProperty with a property constant in the
 * resource-type slot, the engine ID in the resource-ID slot and 0 as the property ID. Nothing is
 * cached, so each call is a fresh query.
 */
package com.tellavik;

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
		m_nEngineID = 0;
		
		m_oJChantTTS = null;
     }

	public int getAge()
	{
		// Number getters pass the parent's int through unchanged, so 0 also means the parent had
		// no thread or no reply.
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineAge, m_nEngineID, 0);
	}

	public int getAPI()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineAPI, m_nEngineID, 0);
	}

	public String getDialect()
	{
		// String getters return "" rather than null when nothing answers.
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEngineDialect, m_nEngineID, 0);
	}

	public String getEngine()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEngine, m_nEngineID, 0);
	}

	public int getEngineFeatures()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineEngineFeatures, m_nEngineID, 0);
	}

	public int getFeatures()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineFeatures, m_nEngineID, 0);
	}

	public int getGender()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineGender, m_nEngineID, 0);
	}

	public String getID()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEngineID, m_nEngineID, 0);
	}

	public int getInterfaces()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineInterfaces, m_nEngineID, 0);
	}

	public int getLanguageID()
	{
		return m_oJChantTTS.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineLanguageID, m_nEngineID, 0);
	}

	public String getMfgName()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEngineMfgName, m_nEngineID, 0);
	}

	public String getProductName()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEngineProductName, m_nEngineID, 0);
	}

	public String getSpeaker()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEngineSpeaker, m_nEngineID, 0);
	}

	public String getStyle()
	{
		return m_oJChantTTS.getResourceStringProperty(ChantResourceStringProperty.CRSEngineStyle, m_nEngineID, 0);
	}
}
