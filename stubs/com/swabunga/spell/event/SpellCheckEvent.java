/*
 * Replacement for the Jazzy spell checker's SpellCheckEvent (com.swabunga.spell.event): a
 * misspelt word that a SpellChecker found, with its suggestions, and the listener's answer (the
 * action), which the checker carries out once every listener has been told.
 */
package com.swabunga.spell.event;

import java.util.ArrayList;
import java.util.List;

public class SpellCheckEvent {
    public static final short INITIAL = -1;
    public static final short IGNORE = 0;
    public static final short IGNOREALL = 1;
    public static final short REPLACE = 2;
    public static final short REPLACEALL = 3;
    public static final short ADDTODICT = 4;
    public static final short CANCEL = 5;

    private final SpellChecker checker;
    private final String invalidWord;
    private final int position;
    private final List fixedSuggestions;
    private List suggestions;
    private short action = INITIAL;
    private String replaceWord;

    /**
     * @param suggestions the suggestions, or null for the checker's suggestions for the word,
     *            found when first asked for
     */
    SpellCheckEvent(SpellChecker checker, String invalidWord, int position, List suggestions) {
        this.checker = checker;
        this.invalidWord = invalidWord;
        this.position = position;
        this.fixedSuggestions = suggestions;
    }

    public String getInvalidWord() {
        return invalidWord;
    }

    /** Where the word starts in the text being checked. */
    public int getWordContextPosition() {
        return position;
    }

    /** The suggested words, nearest first. */
    public List getSuggestions() {
        if (suggestions == null) {
            suggestions = fixedSuggestions != null ? fixedSuggestions
                    : checker.getSuggestions(invalidWord,
                            checker.getConfiguration().getInteger("SPELL_THRESHOLD"), new ArrayList());
        }
        return suggestions;
    }

    public short getAction() {
        return action;
    }

    /** The word chosen to replace the invalid one, or the word to add to the dictionary. */
    public String getReplaceWord() {
        return replaceWord;
    }

    public void ignoreWord(boolean all) {
        action = all ? IGNOREALL : IGNORE;
    }

    public void replaceWord(String newWord, boolean all) {
        action = all ? REPLACEALL : REPLACE;
        replaceWord = newWord;
    }

    public void addToDictionary(String word) {
        action = ADDTODICT;
        replaceWord = word;
    }

    /** Stops the spell check. */
    public void cancel() {
        action = CANCEL;
    }
}
