/*
 * Holds one misspelled word from a paragraph with the int position it was created with and its
 * suggested replacements, all in mutable public fields.
 */
package com.t4l.spell;

/**
 * Represents a misspelled word in a paragraph.
 */

public class Misspelling {
    
    public int position;
    public String misspelledWord;
    public String[] suggestions;
    
    public Misspelling(int pos, String text, String[] suggestions) {
        this.position = pos;
        this.misspelledWord = text;
        this.suggestions = suggestions;
    }
}
