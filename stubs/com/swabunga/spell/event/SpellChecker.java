/*
 * Replacement for the Jazzy spell checker's SpellChecker (com.swabunga.spell.event, not served by
 * any registry in the form the code calls): checks the words of a text against a dictionary and a
 * user dictionary, tells its listeners of each misspelt word and carries out their answers.
 */
package com.swabunga.spell.event;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpellChecker {
    /** checkSpelling's answer when every word was right. */
    public static final int SPELLCHECK_OK = -1;
    /** checkSpelling's answer when a listener cancelled the check. */
    public static final int SPELLCHECK_CANCEL = -2;

    private final SpellDictionary dictionary;
    private SpellDictionary userDictionary;
    private final Configuration config = Configuration.getConfiguration();
    private final List<SpellCheckListener> listeners = new ArrayList<SpellCheckListener>();
    private final Set<String> ignored = new HashSet<String>();
    private final Map<String, String> autoReplace = new HashMap<String, String>();

    public SpellChecker(SpellDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public void setUserDictionary(SpellDictionary userDictionary) {
        this.userDictionary = userDictionary;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public synchronized void addSpellCheckListener(SpellCheckListener l) {
        listeners.add(l);
    }

    public synchronized void removeSpellCheckListener(SpellCheckListener l) {
        listeners.remove(l);
    }

    /**
     * Forgets the words to be replaced everywhere; with clearIgnored set, forgets the words to be
     * ignored everywhere too.
     */
    public synchronized void reset(boolean clearIgnored) {
        autoReplace.clear();
        if (clearIgnored)
            ignored.clear();
    }

    public boolean isCorrect(String word) {
        return dictionary.isCorrect(word) || (userDictionary != null && userDictionary.isCorrect(word));
    }

    /** Whether the word is one to be ignored everywhere. */
    public synchronized boolean isIgnored(String word) {
        return ignored.contains(word);
    }

    public synchronized void ignoreAll(String word) {
        ignored.add(word);
    }

    /** Adds the word to the user dictionary, or to the dictionary when there is none. */
    public void addToDictionary(String word) {
        (userDictionary != null ? userDictionary : dictionary).addWord(word);
    }

    /**
     * Adds to l the words of both dictionaries that are at most threshold away from word
     * (engine Words, nearest first) and returns l.
     */
    public List getSuggestions(String word, int threshold, List l) {
        List<Word> all = new ArrayList<Word>();
        all.addAll(dictionary.getSuggestions(word, threshold, new ArrayList()));
        if (userDictionary != null)
            all.addAll(userDictionary.getSuggestions(word, threshold, new ArrayList()));
        Collections.sort(all, new Comparator<Word>() {
            public int compare(Word a, Word b) {
                return a.getCost() - b.getCost();
            }
        });
        Set<String> seen = new HashSet<String>();
        for (Word w : all)
            if (seen.add(w.getWord()))
                l.add(w);
        return l;
    }

    /** Whether the settings say to pass over this word. */
    private boolean isSkipped(String word) {
        boolean letters = false, digits = false, upper = false, lowerAfterFirst = false, upperAfterFirst = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            letters |= Character.isLetter(c);
            digits |= Character.isDigit(c);
            upper |= Character.isUpperCase(c);
            lowerAfterFirst |= i > 0 && Character.isLowerCase(c);
            upperAfterFirst |= i > 0 && Character.isUpperCase(c);
        }
        if (!letters)
            return true;
        if (digits && config.getBoolean("SPELL_IGNOREDIGITWORDS"))
            return true;
        if ((word.indexOf("://") >= 0 || word.startsWith("www.") || word.indexOf('@') >= 0)
                && config.getBoolean("SPELL_IGNOREINTERNETADDRESS"))
            return true;
        if (upper && !lowerAfterFirst && word.length() > 1 && config.getBoolean("SPELL_IGNOREUPPERCASE"))
            return true;
        return upperAfterFirst && lowerAfterFirst && config.getBoolean("SPELL_IGNOREMIXEDCASE");
    }

    /**
     * Checks each word of the tokenizer's text and tells the listeners of each misspelt one, and
     * of each correct one that starts a sentence without a capital (unless the settings ignore
     * sentence capitalization); then carries out the action the listeners chose.
     *
     * @return SPELLCHECK_OK when no word was wrong, SPELLCHECK_CANCEL when a listener cancelled,
     *         else the number of wrong words
     */
    public int checkSpelling(StringWordTokenizer tokenizer) {
        int errors = 0;
        while (tokenizer.hasMoreWords()) {
            String word = tokenizer.nextWord();
            String replacement;
            synchronized (this) {
                replacement = autoReplace.get(word);
                if (replacement == null && ignored.contains(word))
                    continue;
            }
            if (replacement != null) {
                tokenizer.replaceWord(replacement);
                continue;
            }
            if (isSkipped(word))
                continue;
            SpellCheckEvent event;
            if (!isCorrect(word)) {
                event = new SpellCheckEvent(this, word, tokenizer.getCurrentWordPosition(), null);
            } else if (tokenizer.isNewSentence() && Character.isLowerCase(word.charAt(0))
                    && !config.getBoolean("SPELL_IGNORESENTENCECAPTILIZATION")) {
                List<Word> capitalized = new ArrayList<Word>();
                capitalized.add(new Word(Character.toUpperCase(word.charAt(0)) + word.substring(1), 0));
                event = new SpellCheckEvent(this, word, tokenizer.getCurrentWordPosition(), capitalized);
            } else {
                continue;
            }
            errors++;
            List<SpellCheckListener> ls;
            synchronized (this) {
                ls = new ArrayList<SpellCheckListener>(listeners);
            }
            for (SpellCheckListener l : ls)
                l.spellingError(event);
            switch (event.getAction()) {
            case SpellCheckEvent.IGNOREALL:
                ignoreAll(word);
                break;
            case SpellCheckEvent.REPLACE:
                tokenizer.replaceWord(event.getReplaceWord());
                break;
            case SpellCheckEvent.REPLACEALL:
                synchronized (this) {
                    autoReplace.put(word, event.getReplaceWord());
                }
                tokenizer.replaceWord(event.getReplaceWord());
                break;
            case SpellCheckEvent.ADDTODICT:
                addToDictionary(event.getReplaceWord());
                break;
            case SpellCheckEvent.CANCEL:
                return SPELLCHECK_CANCEL;
            default:
                break;
            }
        }
        return errors == 0 ? SPELLCHECK_OK : errors;
    }
}
