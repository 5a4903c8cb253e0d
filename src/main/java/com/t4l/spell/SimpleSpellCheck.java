package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellChecker;
import com.t4l.error.ErrorManager;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A simplified, static spell check feature. checkSpelling(word, prev)
 * returns an Array of Strings that contain suggestions, or 'null' if the
 * word is spelled correctly.
 */

public class SimpleSpellCheck {

    private static Configuration config = Configuration.getConfiguration();
    private static SpellChecker spellCheck;
    static Vector scratch = new Vector();
    private static boolean reportedErrorYet = false;
    static BreakIterator iter;

	
	/**
	 * Same as the three-argument form with force false.
	 */
	public static String[] checkSpelling(String word, String prev) {
		return checkSpelling(word, prev, false);
	} 
	
	/**
	 * This is the public method to find spelling errors.
	 *
	 * @param word the text to be checked.
	 * @return the suggestions, or null if the word is correct or ignored.
	 */
	public static String[] checkSpelling(String word, String prev, boolean force) {
      	// The checker is built lazily on first use and built again after updateLocale clears it.
      	// Until SpellCheck is active, every word counts as correct.
      	if (spellCheck == null) {
			if (!SpellCheck.isActive()) return null;
			try {
      			init();
			} catch (IllegalArgumentException ex) {
				// The init failure is reported only once, and every call returns null until init
				// succeeds.
				if (!reportedErrorYet) {
					reportedErrorYet = true;
					System.err.println("An attempt was made to consult the spellcheck dictionaries before they were initialized:");
					ErrorManager.println(ex);
				}
				return null;
			}
		}
		// With force set, suggestions are returned even for correct words, but never for ignored
		// ones.
		if (!spellCheck.isCorrect(word) || force) {
			if (!spellCheck.isIgnored(word)) {
				// scratch is shared static state, so filling it and copying it out must happen
				// under one lock.
				synchronized (scratch) {
					scratch.clear();
					spellCheck.getSuggestions(word, config.getInteger("SPELL_THRESHOLD"), scratch);
					if (capitalizeSuggestions(word, prev)) {
						makeSuggestionsCapitalized(scratch);
					}
					ArrayList temp = new ArrayList();
					for (int i=0; i<scratch.size(); i++) {
						Object o = scratch.get(i);
						// The engine can return Word objects or Strings; both are turned into
						// plain Strings.
						if (o instanceof Word) o = ((Word) o).getWord();
						temp.add((String) o);
					}
					return (String[]) temp.toArray(new String[temp.size()]);
				}
			}
		}
		return null;
	}
	
	/**
	 * This is how to tell the spellchecker to learn a word.
	 *
	 * @param word The word to be added.
	 */
	public static void learn(String word) {
		// spellCheck is null until checkSpelling has run init, so this and ignore need an earlier
		// check call.
		if (!spellCheck.isCorrect(word)) spellCheck.addToDictionary(word);
	}
	
	/**
	 * Call this to tell the spellchecker to ignore all occurrences
	 * of a word.
	 *
	 * @param word the word to ignore.
	 */
	public static void ignore(String word) {
		spellCheck.ignoreAll(word);
	}
	
	private static void init() {
		spellCheck = new SpellChecker(SpellCheck.dict);
		SpellDictionary userDict = SpellCheck.getUserDictionary();
		if (userDict!=null) {
			spellCheck.setUserDictionary(userDict);
		}
        // The threshold is set on every init, so it replaces any value set earlier.
        config.setInteger("SPELL_THRESHOLD", 200);
	}
	
    /**
     *  Capitalizes the first letter of every suggestion in the list, in place.
     *  The list holds either Strings or Words.
     */
    private static List makeSuggestionsCapitalized(List list) {
		// The first element decides the type of the whole list, so mixed lists are not handled.
		// Strings are swapped in place because Strings cannot be changed; Words are changed
		// directly.
		if (list.size()==0) return list;
		if (list.get(0) instanceof String) {
			for (int i=0; i<list.size(); i++) {
				String wd = (String) list.get(i);
				list.remove(i);
				if (wd.length()>0) {
					wd = Character.toUpperCase(wd.charAt(0)) + wd.substring(1);
				}
				list.add(i, wd);
			}
			return list;
		} else {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Word wd = (Word)it.next();
				String txt = wd.getWord();
				StringBuffer buf = new StringBuffer(txt);
				buf.setCharAt(0, Character.toUpperCase(txt.charAt(0)));
				wd.setWord(buf.toString());
			}
			return list;
		}
    }

    /**
     * Normally suggestions are capitalized at the start of a sentence. When sentence
     * capitalization is ignored, they follow the word's own first letter. An empty word throws
     * here.
     */
    private static boolean capitalizeSuggestions(String wordToCheck, String prev) {
		boolean ignoreSentenceCap = config.getBoolean("SPELL_IGNORESENTENCECAPTILIZATION");
		boolean startsWithUpperCase = Character.isUpperCase(wordToCheck.charAt(0));
		return (!ignoreSentenceCap && isNewSentence(wordToCheck, prev)) || (ignoreSentenceCap && startsWithUpperCase);
    }

    /**
     * The word starts a sentence when the break iterator finds a boundary between prev and the
     * word. For example, "dog." and "The" give two sentences, so the first boundary comes before
     * the end. With no prev, the word counts as a sentence start.
     */
    private static boolean isNewSentence(String wordToCheck, String prev) {
		if (iter == null) iter = BreakIterator.getSentenceInstance();
		if (prev == null) return true;
		String line = prev + "  " + wordToCheck;
		iter.setText(line);
		
		int current = iter.next();
		int end = iter.last();
		return current != end;
    }
    
    /**
     * The locale argument is unused; clearing the checker forces the next check to rebuild it.
     */
    public static void updateLocale(Locale locale) {
    	spellCheck = null;
    }
    
    public static void main(String[] args) {
	    SpellCheck.initialize(false);
	    checkSpelling("this", null);
	    try {
	    	// Waits for dictionaries that may still be loading before timing the checks.
	    	Thread.sleep(7000);
	    } catch (InterruptedException ex) {
	    	ex.printStackTrace();
	    }
	    System.out.println("starting..");
	    long start = System.currentTimeMillis();
	    for (int j=0; j<1; j++) {
	    	String[] words = new String[] {"xyzzyzbw", "misspelled", "woirds.", "comme", "brack", "highlighted", "and",
	    			"location?", "elephant", "elongate", "string", "picter", "tobako", "tobacco"};
		    for (int i=0; i<words.length; i++) {
				String prev = null;
				if (i>0) prev = words[i-1];
				String[] suggestions = checkSpelling(words[i], prev);
				if (suggestions == null) System.out.println("\"" + words[i] + "\" Spelled Correctly");
				else {
					System.err.println("\"" + words[i] + "\" Spelled Incorrectly. Suggestions:");
					for (int k=0; k<suggestions.length; k++) {
						System.err.println("   " + k + ": " + suggestions[k]);
					}
				}
		    }
	    }
	    System.out.println("Took: " + (System.currentTimeMillis() - start));
    }
}
