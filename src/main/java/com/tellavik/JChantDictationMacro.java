package com.tellavik;

/**
 * Read-only view of one dictation macro or template, fetched from JChantSR by ID on every call;
 * nothing is cached here.
 */
public class JChantDictationMacro
{
	/**
	 * fIsTemplate picks which property-ID range every getter uses, so it must match the kind of
	 * resource nMacroID names.
	 */
	public JChantDictationMacro(JChantSR oJChantSR, int nMacroID, boolean fIsTemplate)
	{
		m_nMacroID = nMacroID;

		m_oJChantSR = oJChantSR;

		m_fIsTemplate = fIsTemplate;
	}

	/**
	 * Clears the ID and drops the JChantSR reference; any getter called afterwards fails on the
	 * null reference.
	 */
	public void finalize()
	{
		m_nMacroID = 0;

		m_oJChantSR = null;
	}

	public int getAffect()
	{
		// Template properties sit ten IDs above macro properties for numbers (20 vs 10); the
		// string IDs differ by four instead (15 vs 11).
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(20, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(10, m_nMacroID, 0, 0));
	}

	public int getCasing()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(21, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(11, m_nMacroID, 0, 0));
	}

	public String getDescription()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(15, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(11, m_nMacroID, 0, 0));
	}

	public String getDomain()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(16, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(12, m_nMacroID, 0, 0));
	}

	public int getImmExpand()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(22, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(12, m_nMacroID, 0, 0));
	}

	public int getJoinDigit()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(23, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(13, m_nMacroID, 0, 0));
	}

	public int getJoinLeft()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(24, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(14, m_nMacroID, 0, 0));
	}

	public int getJoinRight()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(25, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(15, m_nMacroID, 0, 0));
	}

	public String getName()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(17, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(13, m_nMacroID, 0, 0));
	}

	public int getTagBegin()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(26, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(16, m_nMacroID, 0, 0));
	}

	public int getTagCount()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(27, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(17, m_nMacroID, 0, 0));
	}

	public int getTagEnd()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(28, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(18, m_nMacroID, 0, 0));
	}

	public String getText()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(18, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(14, m_nMacroID, 0, 0));
	}

	public int getType()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(29, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(19, m_nMacroID, 0, 0));
	}

	/**
	 * Counts sub-resources of this macro for the given property, such as template fields.
	 */
	public int getResourceCount(int nPropertyID)
	{
		return(m_oJChantSR.getResourceCount(nPropertyID, m_nMacroID, 0));
	}

	/**
	 * Creates a new field view on every call, keyed by this macro's ID used as the template ID;
	 * the field ID is not range-checked here.
	 */
	public JChantDictationTemplateField getChantDictationTemplateField(int nFieldID)
	{
		JChantDictationTemplateField oJChantDictationTemplateField = new JChantDictationTemplateField(m_oJChantSR, m_nMacroID, nFieldID);

		return(oJChantDictationTemplateField);
	}

	int m_nMacroID;
	JChantSR m_oJChantSR;
	boolean m_fIsTemplate;
}
