package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryASpell;
import com.t4l.io.FileManager;
import com.t4l.util.DiskHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Phonetic dictionary kept in a DiskHashMap: each code maps to an array holding every word with
 * that code.
 */
public class SpellDictionaryDiskBased extends SpellDictionaryASpell {
	
	protected DiskHashMap mainDictionary;
	/**
	 * Always null, so addWord never writes to a file.
	 */
	private final File dictFile = null;
	
	
	/**
	 * Creates a SpellDictionaryDiskBased object which will use the words in the wordList
	 * stream as the dictionary. The stream should have each word on a
	 * seperate line.
	 *
	 * @param wordList The word stream to load.
	 * @exception IOException an File IO problem has occurred.
	 */
	public SpellDictionaryDiskBased(Reader wordList) throws IOException {
		super((File) null);
		// The two long arguments work out to 5 MiB and 1 MiB.
		mainDictionary = new DiskHashMap(5L << 20, 1L << 20);
		createDictionary(new BufferedReader(wordList));
	}
		
	public SpellDictionaryDiskBased(Map dict) throws IOException {
		this (null, dict);
	}
	
	/**
	 * Creates a SpellDictionaryDiskBased object backed by the given file, filled
	 * with the entries of a map from codes to lists of words.
	 *
	 * @param file The backing file, or null to use a temporary file.
	 * @param dict The codes and their words.
	 * @exception IOException an File IO problem has occurred.
	 */
	public SpellDictionaryDiskBased(File file, Map dict) throws IOException {		
		super((File) null);
		long start = System.currentTimeMillis();
		// With no file given, a temporary file backs the map.
		if (file == null) {
			file = FileManager.createTempFile(-1L, null, "spellcheck", "dict", false);
		}
		mainDictionary = new DiskHashMap(file, 5L << 20, 1L << 20);
		Set keys = dict.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			Object key = it.next();
			List values = (List) dict.get(key);
			// The map's values must be Lists; any other value type throws ClassCastException.
			mainDictionary.put(key, (String[]) values.toArray(new String[values.size()]));
		}
		System.out.println("SpellDictionaryDiskBased contructed: " + (System.currentTimeMillis() - start));
	}
	
	
	public SpellDictionaryDiskBased(DiskHashMap dict) throws IOException {
		super((File) null);
		mainDictionary = dict;
	}

	protected DiskHashMap getMainDictionary() {
		return mainDictionary;
	}

	/**
	 * Adds the words in the wordList file to this dictionary. The file should
	 * have each word on a seperate line.
	 *
	 * @param wordList The word list file to load.
	 * @exception IOException an File IO problem has occurred.
	 */
	public void addDictionary(File wordList) throws FileNotFoundException, IOException {
		addDictionaryHelper(new BufferedReader(new FileReader(wordList)));
	}

	/**
	 * Adds the words in the wordList stream to this dictionary. The stream
	 * should have each word on a seperate line.
	 *
	 * @param wordList The word stream to load.
	 * @exception IOException an File IO problem has occurred.
	 */
	public void addDictionary(Reader wordList) throws IOException {
		addDictionaryHelper(new BufferedReader(wordList));
	}
	
	/**
	 * adds a new word to the spell checker.
	 * @param word The word to be added.
	 */
	public void addWord (String word) {
		putWord(word);
		if (dictFile == null) return;
		try{
			FileWriter fw = new FileWriter(dictFile.toString(), true);
			fw.write(word);
			fw.write("\n");
			fw.close();
		} catch (IOException ioe) {
			System.out.println("Error writing to dictionary file");
		}
	}
	
	/**
	 * Loads the dictionary.
	 *
	 * @param in The reader of the word file - with one word per line.
	 * @exception IOException an File IO problem has occurred.
	 */	
	protected void createDictionary (BufferedReader in) throws IOException {
		// Adds words with putWord, so repeated lines make repeated entries. Blank lines are
		// skipped.
		String line = "";

		while (line != null) {
			line = in.readLine();
			if (line != null) {
				if (line.length() > 0) {
					line = new String (line.toCharArray());
					putWord(line);
				}
			}
		}
	}
	
	/**
	 * Helper method to add an dictionary to the exising one. The stream should have 
	 * each word on a seperate line.
	 *
	 * @param in The word stream to load.
	 * @exception IOException an File IO problem has occurred.
	 */
	protected void addDictionaryHelper (BufferedReader in) throws IOException {
		String line = "";

		while (line != null) {
			line = in.readLine();
			if (line != null) {
				if (line.length() > 0) {
					line = new String (line.toCharArray());
					putWordUnique(line);
				}
			}
		}
	}
	/**
	 * Adds the word into the dictionary without checking whether it is
	 * already there.
	 *
	 * @param word The word to be added.
	 */
	protected void putWord (String word) {
		// Copying into a new array and putting it back is needed because changes to an array read
		// from disk would not be stored. Each add copies the whole group of words for that code.
		String code = getCode(word);
		String[] words = (String[]) mainDictionary.get(code);
		if (words == null) words = new String[0];
		String[] grown = new String[words.length + 1];
		System.arraycopy(words, 0, grown, 0, words.length);
		grown[grown.length - 1] = word;
		mainDictionary.put(code, grown);
	}
	
	/**
	 * Adds the word into the dictionary. This checks to see if it is already
	 * there first.
	 *
	 * @param word The word to be added.
	 */
	protected void putWordUnique (String word) {
		// The duplicate test ignores case, so "Apple" is not added when "apple" is already stored.
		String code = getCode(word);
		String[] existing = (String[]) mainDictionary.get(code);
		Vector list = existing == null ? null : new Vector(Arrays.asList(existing));
		if (list != null) {
			boolean isAlready = false;
			for (int i=0; i<list.size(); i++) {
				if (word.equalsIgnoreCase((String) list.elementAt(i))) {
					isAlready = true;
					break;
				}
			}
			
			if (!isAlready) {
				list.addElement(word);
				mainDictionary.put(code, (String[]) list.toArray(new String[list.size()]));
			}			
		} else {
			list = new Vector();
			list.addElement(word);
			mainDictionary.put(code, (String[]) list.toArray(new String[list.size()]));
		}
	}
	
	/**
	 * This returns a list of the words in the dictionary that 
	 * have the same code as the one supplied.
	 *
	 * @param code the phonetic code that we are looking up.
	 */
	@SuppressWarnings("unchecked")
	public List getWords (String code) {
		String[] mainDictResult = (String[]) mainDictionary.get(code);
		
		// An unknown code gives an empty list, never null.
		if (mainDictResult == null) return new Vector();
		
		Vector result = new Vector(mainDictResult.length);
		for(int i = 0; i < mainDictResult.length; i++)
			result.add(mainDictResult[i]);
		return result;
	}
	
	/**
	 * Most recently used words come first; the list holds at most 1000 entries.
	 */
	LinkedList validWords = new LinkedList(); //contains the 1000 most recently accessed valid words
	
	public boolean isCorrect(String word) {
		// A hit moves the word to the front. Removal scans the list, so each check can cost up to
		// 1000 comparisons.
		boolean removed = validWords.remove(word);
		if (removed) { //tweak the order of validWords so most recently accessed go at front
			validWords.addFirst(word);
			return true;
		}
		String key = getCode(word);
		List possible = getWords(key);
		if (possible.contains(word)) {
			validWords.addFirst(word);
			while (validWords.size() > 1000) validWords.removeLast();
			return true;
		}
		// A capitalized word such as "The" is accepted when its lower-case form is stored; the
		// lower-case form is what gets cached.
		if (possible.contains(word.toLowerCase())) {
			validWords.addFirst(word.toLowerCase());
			while (validWords.size() > 1000) validWords.removeLast();
			return true;
		}
		return false;
	}
    
}
