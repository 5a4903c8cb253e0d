package com.t4l.translate;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The strings of a set of properties files, in every language. Each key maps to an entry, a
 * Hashtable that holds the property's name, the base name of its file (the path without
 * language and ".properties"), its original text and comment, and its text in each language
 * under the language's code (such as "fr" or "es_MX").
 */
public class PropertiesManager extends Hashtable
{
	private static final long serialVersionUID = 1L;

	/** The code that stands for the original texts, the files without a language. */
	public static final String DEFAULT_LANGUAGE = "default";

	/** The entry's property name. */
	public static final String NAME_KEY = ".name";
	/** The base name of the entry's properties file, such as "com/t4l/Strings". */
	public static final String BASENAME_KEY = ".basename";
	/** The original text. */
	public static final String ORIGINAL_KEY = ".original";
	/** The comment written above the property. */
	public static final String COMMENT_KEY = ".comment";

	private final Vector<String> languages = new Vector<String>();

	/**
	 * @return the key of the property <code>name</code> of the file <code>baseName</code>.
	 */
	public static String createKey(String baseName, String name)
	{
		// For example, createKey("com/t4l/Strings", "title") gives "com/t4l/Strings/title".
		return baseName + "/" + name;
	}

	static boolean isPredefinedKey(Object o)
	{
		// The predefined keys start with a dot, which keeps them apart from language codes in an
		// entry.
		return NAME_KEY.equals(o) || BASENAME_KEY.equals(o) || ORIGINAL_KEY.equals(o) || COMMENT_KEY.equals(o);
	}

	/**
	 * Stores an entry; the languages it holds become available.
	 */
	public void addEntry(Object key, Hashtable entry)
	{
		put(key, entry);
		Enumeration e = entry.keys();
		while (e.hasMoreElements())
		{
			Object k = e.nextElement();
			// Every key of an entry that is not predefined is taken as a language code.
			if (!isPredefinedKey(k))
				addLanguage(k.toString());
		}
	}

	/**
	 * Makes a language available, even while no entry has a text in it.
	 */
	public void addLanguage(String language)
	{
		// Null, the default language and duplicates are ignored. The list is sorted again after
		// each add, so it is always in order.
		if (language == null || language.equals(DEFAULT_LANGUAGE) || languages.contains(language))
			return;
		languages.add(language);
		Collections.sort(languages);
	}

	/**
	 * @return a new Vector of the codes of the available languages, sorted; the default
	 * language is not among them.
	 */
	public Vector getAvailableLanguages()
	{
		// This is a copy, so changing it leaves the available languages unchanged.
		return new Vector<String>(languages);
	}
}
