/*
 * Wraps one speaker ID, reads its name and description from the shared JChantSR, and counts its
 * resources for a property the caller chooses. Enrollments are reached through
 * getChantSpeakerEnrollment, which builds a new wrapper on each call over the same JChantSR, with
 * the speaker ID as the first index and the enrollment number as the second.
 */
package com.tellavik;

public class JChantSpeaker
{
	public JChantSpeaker(JChantSR oJChantSR, int nSpeakerID)
	{
		m_nSpeakerID = nSpeakerID;

		m_oJChantSR = oJChantSR;
	}

	public void finalize()
	{
		m_nSpeakerID = 0;

		m_oJChantSR = null;
	}

	public String getDescription()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSSpeakerDescription, m_nSpeakerID, 0, 0));
	}

	public String getSpeaker()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSSpeaker, m_nSpeakerID, 0, 0));
	}

	public int getResourceCount(int nPropertyID)
	{
		return(m_oJChantSR.getResourceCount(nPropertyID, m_nSpeakerID, 0));
	}

	public JChantSpeakerEnrollment getChantSpeakerEnrollment(int nSpeakerEnrollment)
	{
		JChantSpeakerEnrollment oJChantSpeakerEnrollment = new JChantSpeakerEnrollment(m_oJChantSR, m_nSpeakerID, nSpeakerEnrollment);

		return(oJChantSpeakerEnrollment);
	}

	int m_nSpeakerID;
	JChantSR m_oJChantSR;
}
