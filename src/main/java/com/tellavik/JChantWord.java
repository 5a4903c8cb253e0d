package com.tellavik;

/** The JChantWord class represents one word of a recognized phrase or of an alternate. Its
 *  identifiers select the word within the recognizer associated with the JChantSR object.
 *
 *  @see		JChantSREvent#getChantWord
 *  @see		JChantAlternate#getChantWord
 */
public class JChantWord {

	int m_nEventID;
	int m_nWordID;
	int m_nAlternateID;
	JChantSR m_oJChantSR;

	/** Create a JChantWord object for the specified word.
	 *  @param oJChantSR the JChantSR object that recognized the word
	 *  @param nEventID the event (command) identifier
	 *  @param nWordID the word within the phrase
	 *  @param nAlternateID the alternate, or 0 for the recognized phrase itself
	 */
	public JChantWord(JChantSR oJChantSR, int nEventID, int nWordID, int nAlternateID) {
		// The ids are stored as given and not checked here; they only mean something together with
		// oJChantSR.
		m_oJChantSR = oJChantSR;
		m_nEventID = nEventID;
		m_nWordID = nWordID;
		m_nAlternateID = nAlternateID;
	}
}
