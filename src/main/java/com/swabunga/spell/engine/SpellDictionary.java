/*
 * Declares the operations of a spelling word store: adding a word, checking whether a word is
 * correct, and getting suggestions for a word under a threshold.
 */
package com.swabunga.spell.engine;

import java.util.List;

public interface SpellDictionary
{
    public void addWord(String word) ;
    public boolean isCorrect(String word);
    public List getSuggestions(String word, int threshold, List l);
    public List getSuggestions(String word, int threshold, int matrix[][], List l);
}
