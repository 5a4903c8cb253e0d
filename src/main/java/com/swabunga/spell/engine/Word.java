package com.swabunga.spell.engine;

/**
 * Replacement for the Jazzy spell checker's engine Word: a suggested word and its cost, how far
 * it is from the misspelt word (see SpellDictionaryASpell).
 */
public class Word {
    /**
     * Only the word can be replaced after construction; the cost stays as measured.
     */
    private String word;
    private final int cost;

    public Word(String word, int cost) {
        this.word = word;
        this.cost = cost;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getCost() {
        return cost;
    }

    /** The word itself, as lists of suggestions show it. */
    public String toString() {
        return word;
    }
}
