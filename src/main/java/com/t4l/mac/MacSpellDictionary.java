/*
 * Placeholder dictionary that keeps no state; its methods ignore their arguments.
 */
package com.t4l.mac;

import com.swabunga.spell.engine.SpellDictionary;

import java.util.List;

// Stub dictionary: no suggestions, every word reported as incorrect.
@Deprecated
public class MacSpellDictionary implements SpellDictionary {

    /**
     * Returns null rather than a list and leaves dest untouched, so callers must check for null.
     */
    public List getSuggestions( String sourceWord, int scoreThreshold, List dest) {
        return null;
    }

    public List getSuggestions( 
        String sourceWord, int scoreThreshold, int[][] matrix, List dest
    ) {
        return null;
    }

    public boolean isCorrect( String word ) {
        return false;
    }

    /**
     * Added words are discarded, so isCorrect stays false for them.
     */
    public void addWord( String word ) {
    }

}
