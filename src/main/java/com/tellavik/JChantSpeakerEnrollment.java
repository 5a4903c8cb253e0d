/*
 * Reads the string properties of one enrollment belonging to a speaker, addressing each query to
 * the shared JChantSR with the speaker ID first and the enrollment ID second. Instances come from
 * JChantSpeaker.getChantSpeakerEnrollment, and finalize only clears the IDs and the reference.
 */
package com.tellavik;

public class JChantSpeakerEnrollment
{
	public JChantSpeakerEnrollment(JChantSR oJChantSR, int nSpeakerID, int nEnrollmentID)
	{
		m_nSpeakerID = nSpeakerID;

		m_nEnrollmentID = nEnrollmentID;

		m_oJChantSR = oJChantSR;
	}

	public void finalize()
	{
		m_nSpeakerID = 0;

		m_nEnrollmentID = 0;

		m_oJChantSR = null;
	}

	public String getEnrollID()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSSpeakerEnrollID, m_nSpeakerID, m_nEnrollmentID, 0));
	}

	public String getDescription()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSSpeakerEnrollDescription, m_nSpeakerID, m_nEnrollmentID, 0));
	}

	public String getLanguage()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSSpeakerEnrollLanguage, m_nSpeakerID, m_nEnrollmentID, 0));
	}

	int m_nEnrollmentID, m_nSpeakerID;
	JChantSR m_oJChantSR;
}
