/*
 * Reads the properties of one field inside a dictation template, addressing it on every call to
 * the shared JChantSR by two indexes: the template ID first and the field ID second. Instances
 * come from JChantDictationMacro.getChantDictationTemplateField. Nothing is cached, and finalize
 * only clears the stored IDs and the reference.
 */
package com.tellavik;

public class JChantDictationTemplateField
{
	public JChantDictationTemplateField(JChantSR oJChantSR, int nTemplateID, int nFieldID)
	{
		m_nTemplateID = nTemplateID;

		m_nFieldID = nFieldID;

		m_oJChantSR = oJChantSR;
	}

	public void finalize()
	{
		m_nTemplateID = 0;

		m_nFieldID = 0;

		m_oJChantSR = null;
	}

	public String getDefaultText()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTemplateFieldDefaultText, m_nTemplateID, m_nFieldID, 0));
	}

	public String getPrompt()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTemplateFieldPrompt, m_nTemplateID, m_nFieldID, 0));
	}

	public int getNumsel()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateFieldNumsel, m_nTemplateID, m_nFieldID, 0));
	}

	public int getPosition()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateFieldPosition, m_nTemplateID, m_nFieldID, 0));
	}

	public String getSelWords()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTemplateFieldSelWords, m_nTemplateID, m_nFieldID, 0));
	}

	public int getType()
	{
		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateFieldType, m_nTemplateID, m_nFieldID, 0));
	}

	/**
	 * Both are set only by the constructor, and queries pass them as template then field, the
	 * reverse of the order they are declared in here.
	 */
	int m_nFieldID, m_nTemplateID;
	JChantSR m_oJChantSR;
}
