/*
 * Builds a SpellDictionaryHashMap from a Reader word list and adds getDictionary, which returns
 * the inherited mainDictionary map itself rather than a copy; createDictionary only delegates to
 * the superclass.
 */
package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

class MySpellDictionaryHashMap extends SpellDictionaryHashMap {

	public MySpellDictionaryHashMap(Reader wordList) throws IOException {
		super(wordList);
	}

	/** Exposes the main dictionary map. */
	public Map getDictionary() {
		return mainDictionary;
	}

	@Override
	protected void createDictionary(BufferedReader in)
			throws IOException {
		super.createDictionary(in);
	}

}
