package com.tellavik;

/** The JChantAlternate class represents an alternate in the current commands active vocabulary
 *  where an alternate is a specific variant of a phrase for a command.  Use a JChantAlternate object
 *  to get the characteristics of an alternate in the current commands active vocabulary.
 *
 *  @see		JChantSR#getChantAlternate
 *
 */
public class JChantAlternate {

	/**
	 * The event and alternate identifiers are passed unchanged to every resource query, so
	 * together they select this alternate within the recognizer.
	 */
	int m_nEventID;
	int m_nAlternateID;
	JChantSR m_oJChantSR;

	/** Create a JChantAlternate object that represents the specified alternate in the commands active vocabulary
	 *  associated with the specified JChantSR object.
	 *  @param oJChantSR the JChantSR object associated with the alternates commands active vocabulary
	 *  @param nEventID the alternates command identifier
	 *  @param nAlternateID the identifier for this alternate
	 *  @see		JChantSR#getChantAlternate
	 */
	public JChantAlternate(JChantSR oJChantSR, int nEventID, int nAlternateID) {
		m_nEventID = nEventID;
		m_nAlternateID = nAlternateID;
		m_oJChantSR = oJChantSR;
	}

	/** Release this objects resources.
	 *
	 */
	public void finalize() {
		// Clearing the fields leaves any later getter call with a null recognizer reference, so
		// those calls throw instead of querying stale identifiers.
		m_nEventID = 0;
		m_nAlternateID = 0;
		m_oJChantSR = null;
	}

	/** Return the phrase including word annotations.
	 */
	public String getAnnotatedPhrase() {
		// Each string getter differs only in the first argument, which picks the property; the
		// last argument is always 0 here.
		return m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSAlternateAnnotatedPhrase, m_nEventID, m_nAlternateID, 0);
	}

	/** Command to be routed to the command's recipient for processing
	*/
	public String getCommand() {
		return m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSAlternateCommand, m_nEventID, m_nAlternateID, 0);
	}

	/** Phoneme spelling of the phrase.
	 */
	public String getPhonemes() {
		return m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSAlternatePhonemes, m_nEventID, m_nAlternateID, 0);
	}

	/** The phrase associated with this alternate's command.
	 */
	public String getPhrase() {
		return m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSAlternatePhrase, m_nEventID, m_nAlternateID, 0);
	}

	/** Text to be displayed.
	*/
	public String getText() {
		return m_oJChantSR.getResourceStringProperty(ChantResourceStringProperty.CRSAlternateText, m_nEventID, m_nAlternateID, 0);
	}

	/** Return the count of the specified array property.
	 *  @param nPropertyID the array property identifier for the count to return.
	 */
	public int getResourceCount(int nPropertyID) {
		// The count is looked up for this alternate's event and alternate identifiers, whatever
		// array property is asked for.
		return m_oJChantSR.getResourceCount(nPropertyID, m_nEventID, m_nAlternateID);
	}

	/** Return a JChantWord object for the specified word in the alternate.
	 *  @param nWord the specific word within the alternate
	 *  @see		JChantSR#getChantWord
	 */
	public JChantWord getChantWord(int nWord) {
		// The word index goes between the event and alternate identifiers in the JChantWord
		// constructor, unlike the order used for resource queries.
		return new JChantWord(m_oJChantSR, m_nEventID, nWord, m_nAlternateID);
	}

}
