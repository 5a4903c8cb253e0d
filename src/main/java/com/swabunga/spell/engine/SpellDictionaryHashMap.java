package com.swabunga.spell.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the Jazzy spell checker's SpellDictionaryHashMap: a dictionary held in memory,
 * read from a word list with one word on each line. Made from a file, it also writes the words
 * added to it at the end of that file.
 */
public class SpellDictionaryHashMap extends SpellDictionaryASpell {
    /** Each phonetic code with the list of its words. */
    protected Map<String, List<String>> mainDictionary = new HashMap<String, List<String>>();

    private File dictFile;

    public SpellDictionaryHashMap(Reader wordList) throws IOException {
        // Null is the only phonetic argument the base class takes.
        super((File) null);
        createDictionary(new BufferedReader(wordList));
    }

    public SpellDictionaryHashMap(File wordList) throws IOException {
        this(new FileReader(wordList));
        // Only a dictionary made from a file gets dictFile, so only it appends added words; words
        // read here go through putWord and are never written back.
        dictFile = wordList;
    }

    /** Reads the words, one to a line; blank lines are skipped. */
    protected void createDictionary(BufferedReader in) throws IOException {
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Every non-empty line is filed as it is, without trimming.
                if (line.length() > 0)
                    putWord(line);
            }
        } finally {
            in.close();
        }
    }

    private void putWord(String word) {
        String code = getCode(word);
        List<String> words = mainDictionary.get(code);
        if (words == null)
            mainDictionary.put(code, words = new ArrayList<String>());
        words.add(word);
    }

    public void addWord(String word) {
        // A word already held is neither filed again nor appended to the file.
        if (getWords(getCode(word)).contains(word))
            return;
        putWord(word);
        if (dictFile == null)
            return;
        try {
            // Opened for appending, so the word goes at the end of the file; if writing fails the
            // word stays in memory only.
            Writer w = new FileWriter(dictFile, true);
            try {
                w.write(word);
                w.write("\n");
            } finally {
                w.close();
            }
        } catch (IOException e) {
            System.err.println("Error writing to dictionary file " + dictFile);
        }
    }

    public List getWords(String code) {
        List<String> words = mainDictionary.get(code);
        // A copy, so callers may change the list freely; an unknown code gives a new empty list.
        return words == null ? new ArrayList<String>() : new ArrayList<String>(words);
    }
}
