/*
 * Holds a grammar element created through JChantSR and forwards each child insertion, attribute
 * read or write, and save to JChantSR, passing itself as the element. The constructor stores the
 * element type and the int handle returned by grammarElementCreate. finalize calls
 * grammarElementDelete with this wrapper before dropping the reference.
 */
package com.tellavik;

public class JChantGrammarElement
{
 public JChantGrammarElement(JChantSR oJChantSR, int eChantGrammarElement, String pszGrammarName)
 {
  m_oJChantSR = oJChantSR;

  m_eChantGrammarElement = eChantGrammarElement;

  // The assignment of m_oJChantSR must come first, because this call goes through it; a null
  // JChantSR throws here.
  m_pGrammarElement = m_oJChantSR.grammarElementCreate(m_eChantGrammarElement, pszGrammarName);
 }
 
 public void finalize()
 {
  m_oJChantSR.grammarElementDelete(this);

  m_oJChantSR = null;
 }

 public void addChild(JChantGrammarElement oGrammarChild)
 {
  m_oJChantSR.grammarElementAddChild(this, oGrammarChild);
 }

 public String getAttribute(String szAttribute)
 {
  return(m_oJChantSR.grammarElementGetAttribute(this, szAttribute));
 }

 public void insertBefore(JChantGrammarElement oGrammarChild, JChantGrammarElement oGrammarChildReference)
 {
  m_oJChantSR.grammarElementInsertBefore(this, oGrammarChild, oGrammarChildReference);
 }

 public void save(String pszFileName)
 {
  m_oJChantSR.grammarElementSave(this, pszFileName);
 }

 public void setAttribute(String szAttribute, String szValue)
 {
  m_oJChantSR.grammarElementSetAttribute(this, szAttribute, szValue);
 }

	int m_eChantGrammarElement;
	int m_pGrammarElement;
	JChantSR m_oJChantSR;
}
