package com.t4l.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The strings of one language in a TMX (translation memory) file: each translation unit's tuid
 * is a key, and the text of its tuv for the language is the value.
 */
public class TMXResourceBundle {
	/**
	 * Keys keep the order of the file for getKeys().
	 */
	private final Map<String, String> strings = new LinkedHashMap<String, String>();

	/**
	 * @param language the xml:lang of the variants read, such as "en" or "fr" (compared without
	 *            regard to case).
	 */
	public TMXResourceBundle(File tmx, String language) throws IOException {
		Document doc;
		try {
			// Parse errors of any kind come out as an IOException with the cause kept.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tmx);
		} catch (Exception e) {
			throw new IOException("Can't read " + tmx + ": " + e.getMessage(), e);
		}
		NodeList units = doc.getElementsByTagName("tu");
		for (int i = 0; i < units.getLength(); i++) {
			Element tu = (Element) units.item(i);
			String key = tu.getAttribute("tuid");
			NodeList variants = tu.getElementsByTagName("tuv");
			for (int j = 0; j < variants.getLength(); j++) {
				Element tuv = (Element) variants.item(j);
				// The factory is not namespace-aware, so the attribute is looked up by its literal
				// name; an absent one reads as an empty string, and "lang" is tried next.
				String lang = tuv.getAttribute("xml:lang");
				if (lang.length() == 0) lang = tuv.getAttribute("lang");
				if (!lang.equalsIgnoreCase(language)) continue;
				NodeList segs = tuv.getElementsByTagName("seg");
				// Only the first seg is used, with the text of any markup inside it; a later
				// matching tuv or unit with the same tuid replaces the value.
				if (segs.getLength() > 0) strings.put(key, segs.item(0).getTextContent());
			}
		}
	}

	public Enumeration<String> getKeys() {
		return Collections.enumeration(strings.keySet());
	}

	/**
	 * @return the string, or defaultValue when the language has none for the key.
	 */
	public String getString(String key, String defaultValue) {
		String s = strings.get(key);
		return s == null ? defaultValue : s;
	}
}
