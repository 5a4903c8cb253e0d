/*
 * Wraps one dictation topic ID and reads its topic string and description from the shared JChantSR
 * on each call, keyed by that ID alone with the other indexes 0.
 */
package com.tellavik;

public class JChantDictationTopic
{
	public JChantDictationTopic(JChantSR oJChantSR, int nTopicID)
	{
		m_nTopicID = nTopicID;

		m_oJChantSR = oJChantSR;
	}

	public void finalize()
	{
		m_nTopicID = 0;

		m_oJChantSR = null;
	}

	public String getTopic()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTopic, m_nTopicID, 0, 0));
	}

	public String getDescription()
	{
		return(m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSDictationTopicDescription, m_nTopicID, 0, 0));
	}

	int m_nTopicID;
	JChantSR m_oJChantSR;
}
