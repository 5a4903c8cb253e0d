/*
 * Describes one engine, identified by an ID, through getters that each ask the shared JChantSR for
 * one number or string property keyed by that ID, with the other two indexes 0. Nothing is cached,
 * so each call reflects whatever JChantSR returns at that moment. finalize only clears the ID and
 * the reference.
 */
package com.tellavik;

public class JChantSREngine
{
	public JChantSREngine(JChantSR oJChantSR, int nEngineID)
	{
		m_nEngineID = nEngineID;

		m_oJChantSR = oJChantSR;
	}

	public void finalize()
	{
		m_nEngineID = 0;

		m_oJChantSR = null;
	}

	public int getAPI()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineAPI, m_nEngineID, 0, 0));
	}

	/**
	 * Reads CRNEngineEngineFeatures, a different constant from the CRNEngineFeatures read by
	 * getEngineFeatures.
	 */
	public int getEngineEngineFeatures()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineEngineFeatures, m_nEngineID, 0, 0));
	}

	public int getEngineFeatures()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineFeatures, m_nEngineID, 0, 0));
	}

	public int getEngineInterfaces()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineInterfaces, m_nEngineID, 0, 0));
	}

	public int getEngineLanguageID()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineLanguageID, m_nEngineID, 0, 0));
	}

	public int getEngineMaxWordsVocab()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineMaxWordsVocab, m_nEngineID, 0, 0));
	}

	public int getEngineMaxWordsState()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineMaxWordsState, m_nEngineID, 0, 0));
	}

	public int getEngineSequencing()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineSequencing, m_nEngineID, 0, 0));
	}

	public int getEngineVocabs()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineVocabs, m_nEngineID, 0, 0));
	}

	public String getEngine()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEngine, m_nEngineID, 0, 0));
	}

	public String getEngineDialect()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEngineDialect, m_nEngineID, 0, 0));
	}

	/**
	 * Returns a string property read from JChantSR, which is distinct from the int m_nEngineID
	 * used as the lookup index.
	 */
	public String getEngineID()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEngineID, m_nEngineID, 0, 0));
	}

	public String getEngineMfgName()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEngineMfgName, m_nEngineID, 0, 0));
	}

	public String getEngineProductName()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSEngineProductName, m_nEngineID, 0, 0));
	}

	/**
	 * Requests CRNEngineSequencing with the same arguments as getEngineSequencing.
	 */
	public int getSequencing()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineSequencing, m_nEngineID, 0, 0));
	}

	/**
	 * Requests CRNEngineVocabs with the same arguments as getEngineVocabs.
	 */
	public int getVocabs()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNEngineVocabs, m_nEngineID, 0, 0));
	}

	/**
	 * Passed as the first index in every query; it is set by the constructor and zeroed by
	 * finalize.
	 */
	int m_nEngineID;
	JChantSR m_oJChantSR;
}
