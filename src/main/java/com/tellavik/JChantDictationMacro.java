/*
 * Wraps one dictation macro or template, identified by an ID, as a set of getters that each ask
 * the shared JChantSR for one property keyed by that ID. The flag given to the constructor
 * decides, for the life of the object, whether each getter asks for the Template or the Macro
 * variant of its property. The two branches in each getter differ only in that constant. No value
 * is cached, so every call goes back to JChantSR. Fields of a template are reached through
 * getChantDictationTemplateField, which builds a field wrapper over the same JChantSR and ID.
 */
package com.tellavik;

public class JChantDictationMacro
{
	/**
	 * Only stores its arguments and checks none of them, so a null JChantSR shows up as a
	 * NullPointerException on the first getter call rather than here.
	 */
	public JChantDictationMacro(JChantSR oJChantSR, int nMacroID, boolean fIsTemplate)
	{
		m_nMacroID = nMacroID;

		m_oJChantSR = oJChantSR;

		m_fIsTemplate = fIsTemplate;
	}

	/**
	 * Runs when the garbage collector reclaims the object; it zeroes the ID and drops the JChantSR
	 * reference without making any call to JChantSR.
	 */
	public void finalize()
	{
		m_nMacroID = 0;

		m_oJChantSR = null;
	}

	public int getAffect()
	{
		// Template and macro properties are separate constants, so this test picks which one to
		// request. The second and third indexes stay 0 here, unlike template fields, which pass
		// their field ID as the second index.
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateAffect, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroAffect, m_nMacroID, 0, 0));
	}

	public int getCasing()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateCasing, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroCasing, m_nMacroID, 0, 0));
	}

	public String getDescription()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTemplateDescription, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationMacroDescription, m_nMacroID, 0, 0));
	}

	public String getDomain()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTemplateDomain, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationMacroDomain, m_nMacroID, 0, 0));
	}

	public int getImmExpand()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateImmExpand, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroImmExpand, m_nMacroID, 0, 0));
	}

	public int getJoinDigit()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateJoinDigit, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroJoinDigit, m_nMacroID, 0, 0));
	}

	public int getJoinLeft()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateJoinLeft, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroJoinLeft, m_nMacroID, 0, 0));
	}

	public int getJoinRight()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateJoinRight, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroJoinRight, m_nMacroID, 0, 0));
	}

	public String getName()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTemplateName, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationMacroName, m_nMacroID, 0, 0));
	}

	public int getTagBegin()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateTagBegin, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroTagBegin, m_nMacroID, 0, 0));
	}

	public int getTagCount()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateTagCount, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroTagCount, m_nMacroID, 0, 0));
	}

	public int getTagEnd()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateTagEnd, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroTagEnd, m_nMacroID, 0, 0));
	}

	public String getText()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTemplateText, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationMacroText, m_nMacroID, 0, 0));
	}

	public int getType()
	{
		if (m_fIsTemplate)
		{
			return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationTemplateType, m_nMacroID, 0, 0));
		}

		return(m_oJChantSR.getResourceNumberProperty(ChantResourceNumberProperty.CRNDictationMacroType, m_nMacroID, 0, 0));
	}

	/**
	 * Passes the caller's property ID straight through, with this object's ID as the first index
	 * and 0 as the second, so the count is scoped to this macro or template; the template flag is
	 * not consulted.
	 */
	public int getResourceCount(int nPropertyID)
	{
		return(m_oJChantSR.getResourceCount(nPropertyID, m_nMacroID, 0));
	}

	/**
	 * Builds a new wrapper on every call and uses this object's ID as the template ID whether or
	 * not the flag marks it as a template. For example, ID 7 and field 2 give a field that queries
	 * with indexes 7, 2 and 0.
	 */
	public JChantDictationTemplateField getChantDictationTemplateField(int nFieldID)
	{
		JChantDictationTemplateField oJChantDictationTemplateField = new JChantDictationTemplateField(m_oJChantSR, m_nMacroID, nFieldID);

		return(oJChantDictationTemplateField);
	}

	/**
	 * Package-private and not final, so other classes in the package can read or change it after
	 * construction; finalize sets it to 0.
	 */
	int m_nMacroID;
	JChantSR m_oJChantSR;
	/**
	 * Set once by the constructor and read by every flag-dependent getter to choose between the
	 * Template and the Macro constants.
	 */
	boolean m_fIsTemplate;
}
