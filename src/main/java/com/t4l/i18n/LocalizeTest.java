/*
 * Finds message keys that lack a Spanish or French translation. It walks every key of the English
 * table and prints a block to standard error for each key with at least one gap. The bundle
 * variant also flags translations that match the English text. The properties variant flags only
 * absent keys. main runs only the properties variant.
 */
package com.t4l.i18n;

import com.t4l.Tech4Learning;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class LocalizeTest {
	/**
	 * A translation equal to the English text counts as missing. For example, "ok=OK" with Spanish
	 * "OK" is reported even though the Spanish entry exists.
	 */
	private static void testResourceBundles() {
		ResourceBundle enBundle = ResourceBundle.getBundle("com/t4l/resources/messages", Locale.getDefault());
		ResourceBundle esBundle = ResourceBundle.getBundle("com/t4l/resources/messages_es", new Locale("es"));
		ResourceBundle frBundle = ResourceBundle.getBundle("com/t4l/resources/messages_fr", Locale.FRENCH);
		Enumeration keys = enBundle.getKeys();
		StringBuffer errorBuffer = new StringBuffer();
		while (keys.hasMoreElements()) {
			String en = null;
			String es = null;
			String fr = null;
			// The buffer is reused for every key, so it is cleared first to keep one key's report
			// out of the next.
			errorBuffer.delete(0, errorBuffer.length());
			boolean err = false;
			String key = (String) keys.nextElement();

			en = enBundle.getString(key);
			errorBuffer.append(key);
			errorBuffer.append("=");
			errorBuffer.append(en);
			errorBuffer.append("\n");
			
			// check if spanish exists
			try {
				// getString throws MissingResourceException for an absent key. Catching it leaves
				// es null, which the check below reports as missing.
				es = esBundle.getString(key);
			} catch (Throwable t) {
			}

			// check if french exists
			try {
				 fr = frBundle.getString(key);
			} catch (Throwable t) {
			}
			
			if (es == null || es.equals(en)) {
				errorBuffer.append("  missing es: ");
				errorBuffer.append(es);
				errorBuffer.append("\n");
				err = true;
			}
			
			if (fr == null || fr.equals(en)) {
				errorBuffer.append("  missing fr: ");
				errorBuffer.append(fr);
				errorBuffer.append("\n");
				err = true;
			}
			
			if (err) {
				System.err.print(errorBuffer.toString());
			}
		}
	}

	private static void testProperties() {
		Properties enBundle = new Properties();
		Properties esBundle = new Properties();
		Properties frBundle = new Properties();

		try {
			// These names resolve against the package of Tech4Learning, com.t4l. So they load the
			// same com/t4l/resources files that the bundle variant reads.
			enBundle.load(Tech4Learning.class.getResourceAsStream("resources/messages.properties"));
			esBundle.load(Tech4Learning.class.getResourceAsStream("resources/messages_es.properties"));
			frBundle.load(Tech4Learning.class.getResourceAsStream("resources/messages_fr.properties"));
		} catch (IOException e) {
		}

		Enumeration keys = enBundle.keys();
		StringBuffer errorBuffer = new StringBuffer();
		while (keys.hasMoreElements()) {
			String en = null;
			String es = null;
			String fr = null;
			errorBuffer.delete(0, errorBuffer.length());
			boolean err = false;
			String key = (String) keys.nextElement();

			en = enBundle.getProperty(key);
			
			// Keys with empty English text are skipped and never reported.
			if(en.length() > 0) {
				errorBuffer.append(key);
				errorBuffer.append("=");
				errorBuffer.append(en);
				errorBuffer.append("\n");
	
				// check if spanish exists
				try {
					// Here only a null counts as missing. Unlike the bundle check, a value equal
					// to the English text passes.
					es = esBundle.getProperty(key, null);
				} catch (Throwable t) {
				}
	
				// check if french exists
				try {
					fr = frBundle.getProperty(key, null);
				} catch (Throwable t) {
				}
	
				if (es == null) {
					errorBuffer.append("  missing es: ");
					errorBuffer.append(es);
					errorBuffer.append("\n");
					err = true;
				}
	
				if (fr == null) {
					errorBuffer.append("  missing fr: ");
					errorBuffer.append(fr);
					errorBuffer.append("\n");
					err = true;
				}
	
				if (err) {
					System.err.print(errorBuffer.toString());
				}
			}
		}
	}

	public static void main(String[] args) {
		testProperties();
	}
}
