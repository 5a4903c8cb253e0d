/*
 * Wraps one domain ID and reads four string properties of it from the shared JChantSR on demand,
 * passing the ID as the first index and 0 for the other two. Nothing is cached, and finalize only
 * clears the ID and the reference.
 */
package com.tellavik;

public class JChantDomain
{
	public JChantDomain(JChantSR oJChantSR, int nDomainID)
	{
		m_nDomainID = nDomainID;

		m_oJChantSR = oJChantSR;
	}

	public void finalize()
	{
		m_nDomainID = 0;

		m_oJChantSR = null;
	}

	public String getAlphabet()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDomainAlphabet, m_nDomainID, 0, 0));
	}

	public String getDescription()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDomainDescription, m_nDomainID, 0, 0));
	}

	public String getDomain()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDomain, m_nDomainID, 0, 0));
	}

	public String getLanguage()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDomainLanguage, m_nDomainID, 0, 0));
	}

	int m_nDomainID;
	JChantSR m_oJChantSR;
}
