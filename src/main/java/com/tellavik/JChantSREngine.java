package com.tellavik;

/**
 * Read-only view of one recognition engine's properties by engine ID.
 */
public class JChantSREngine
{
	public JChantSREngine(JChantSR oJChantSR, int nEngineID)
	{
		m_nEngineID = nEngineID;

		m_oJChantSR = oJChantSR;
	}

	/**
	 * Drops the JChantSR reference; getters must not be called afterwards.
	 */
	public void finalize()
	{
		m_nEngineID = 0;

		m_oJChantSR = null;
	}

	public int getAPI()
	{
		return(m_oJChantSR.getResourceNumberProperty(34, m_nEngineID, 0, 0));
	}

	/**
	 * Reads property 35, which differs from getEngineFeatures at property 36.
	 */
	public int getEngineEngineFeatures()
	{
		return(m_oJChantSR.getResourceNumberProperty(35, m_nEngineID, 0, 0));
	}

	public int getEngineFeatures()
	{
		return(m_oJChantSR.getResourceNumberProperty(36, m_nEngineID, 0, 0));
	}

	public int getEngineInterfaces()
	{
		return(m_oJChantSR.getResourceNumberProperty(38, m_nEngineID, 0, 0));
	}

	public int getEngineLanguageID()
	{
		return(m_oJChantSR.getResourceNumberProperty(39, m_nEngineID, 0, 0));
	}

	public int getEngineMaxWordsVocab()
	{
		return(m_oJChantSR.getResourceNumberProperty(40, m_nEngineID, 0, 0));
	}

	public int getEngineMaxWordsState()
	{
		return(m_oJChantSR.getResourceNumberProperty(41, m_nEngineID, 0, 0));
	}

	/**
	 * Uses the same property, 42, as getSequencing, so both always return the same value.
	 */
	public int getEngineSequencing()
	{
		return(m_oJChantSR.getResourceNumberProperty(42, m_nEngineID, 0, 0));
	}

	/**
	 * Uses the same property, 43, as getVocabs, so both always return the same value.
	 */
	public int getEngineVocabs()
	{
		return(m_oJChantSR.getResourceNumberProperty(43, m_nEngineID, 0, 0));
	}

	/**
	 * String properties use a separate ID space, so 28 here does not clash with number property
	 * 28.
	 */
	public String getEngine()
	{
		return(m_oJChantSR.getResourceStringProperty(28, m_nEngineID, 0, 0));
	}

	public String getEngineDialect()
	{
		return(m_oJChantSR.getResourceStringProperty(29, m_nEngineID, 0, 0));
	}

	public String getEngineID()
	{
		return(m_oJChantSR.getResourceStringProperty(30, m_nEngineID, 0, 0));
	}

	public String getEngineMfgName()
	{
		return(m_oJChantSR.getResourceStringProperty(31, m_nEngineID, 0, 0));
	}

	public String getEngineProductName()
	{
		return(m_oJChantSR.getResourceStringProperty(32, m_nEngineID, 0, 0));
	}

	public int getSequencing()
	{
		return(m_oJChantSR.getResourceNumberProperty(42, m_nEngineID, 0, 0));
	}

	public int getVocabs()
	{
		return(m_oJChantSR.getResourceNumberProperty(43, m_nEngineID, 0, 0));
	}

	int m_nEngineID;
	JChantSR m_oJChantSR;
}
