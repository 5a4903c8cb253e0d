/*
 * Replacement for the Jazzy spell checker's event Word (com.swabunga.spell.event, not served by
 * any registry in the form the code calls): a word of a text and where it starts.
 */
package com.swabunga.spell.event;

public class Word {
    private final String text;
    private final int start;

    public Word(String text, int start) {
        this.text = text;
        this.start = start;
    }

    public String getText() {
        return text;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return start + text.length();
    }

    public String toString() {
        return text;
    }
}
