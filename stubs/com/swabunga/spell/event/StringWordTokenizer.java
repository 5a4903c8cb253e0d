/*
 * Replacement for the Jazzy spell checker's StringWordTokenizer (com.swabunga.spell.event): walks
 * the words of a text. A word is a run of letters and digits, with apostrophes inside it ("don't");
 * an internet address (http://..., www...., name@host.domain) is one word.
 */
package com.swabunga.spell.event;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringWordTokenizer {
    private static final Pattern WORD = Pattern.compile(
            "(?:[a-zA-Z][a-zA-Z0-9+.-]*://|www\\.)[^\\s\"<>]*[\\p{L}\\p{N}/]"
            + "|[\\p{L}\\p{N}._%+-]+@[\\p{L}\\p{N}-]+(?:\\.[\\p{L}\\p{N}-]+)+"
            + "|[\\p{L}\\p{N}]+(?:['\u2019][\\p{L}\\p{N}]+)*");

    private final StringBuilder text;
    private final Matcher matcher;
    private Word current;
    private int searchFrom;
    private boolean newSentence = true;
    private boolean found;

    public StringWordTokenizer(String text) {
        this.text = new StringBuilder(text);
        this.matcher = WORD.matcher(this.text);
    }

    public boolean hasMoreWords() {
        if (!found)
            found = searchFrom <= text.length() && matcher.find(searchFrom);
        return found;
    }

    public String nextWord() {
        if (!hasMoreWords())
            throw new IllegalStateException("No more words");
        found = false;
        int end = current == null ? 0 : current.getEnd();
        String between = text.substring(end, matcher.start());
        newSentence = current == null || between.indexOf('.') >= 0 || between.indexOf('!') >= 0
                || between.indexOf('?') >= 0;
        current = new Word(matcher.group(), matcher.start());
        searchFrom = matcher.end();
        return current.getText();
    }

    /** Where the current word starts in the text (which replaceWord changes). */
    public int getCurrentWordPosition() {
        return current.getStart();
    }

    /** Where the current word ends. */
    public int getCurrentWordEnd() {
        return current.getEnd();
    }

    /** Whether the current word is the text's first word or follows a full stop, "!" or "?". */
    boolean isNewSentence() {
        return newSentence;
    }

    /** Puts another word in the place of the current one; the next word is looked for after it. */
    void replaceWord(String newWord) {
        text.replace(current.getStart(), current.getEnd(), newWord);
        current = new Word(newWord, current.getStart());
        searchFrom = current.getEnd();
        matcher.reset(text);
        found = false;
    }
}
