package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundles read from ".properties" files on disk rather than from the class path, with
 * the same locale fallback as ResourceBundle.getBundle: base_language_COUNTRY_variant, then
 * base_language_COUNTRY, base_language and base, each the parent of the one before.
 */
public class ExternalResourceBundle extends PropertyResourceBundle {

	private ExternalResourceBundle(InputStream in, ResourceBundle parent) throws IOException {
		super(in);
		// The parent answers any key this file lacks.
		setParent(parent);
	}

	/**
	 * @throws MissingResourceException when the file can't be read.
	 */
	public static ResourceBundle getBundle(File file) {
		return read(file, null);
	}

	/**
	 * @param base the bundle's base file, with or without its ".properties" suffix.
	 * @throws MissingResourceException when no file of the family can be read.
	 */
	public static ResourceBundle getBundle(File base, Locale locale) {
		String path = base.getPath();
		// Both "x" and "x.properties" name the same family.
		if (path.endsWith(".properties")) path = path.substring(0, path.length() - ".properties".length());
		// From most general to most specific, so each file read becomes the parent of the next.
		String[] suffixes = { "", "_" + locale.getLanguage(), "_" + locale.getLanguage() + "_" + locale.getCountry(),
				"_" + locale.getLanguage() + "_" + locale.getCountry() + "_" + locale.getVariant() };
		ResourceBundle bundle = null;
		String last = null;
		for (String suffix : suffixes) {
			// A suffix ending in '_' has an empty language, country or variant and names no file.
			if (suffix.endsWith("_") || suffix.equals(last)) continue;
			last = suffix;
			File f = new File(path + suffix + ".properties");
			// A missing file is skipped; the chain links whichever files exist, and the most
			// specific one read is returned.
			if (f.isFile()) bundle = read(f, bundle);
		}
		if (bundle == null) throw new MissingResourceException("No bundle at " + base, ExternalResourceBundle.class.getName(), "");
		return bundle;
	}

	private static ResourceBundle read(File file, ResourceBundle parent) {
		// The stream is closed once PropertyResourceBundle has read it.
		try (InputStream in = new FileInputStream(file)) {
			return new ExternalResourceBundle(in, parent);
		} catch (IOException e) {
			// IOException is wrapped so both getBundle methods throw only
			// MissingResourceException; the cause is kept.
			MissingResourceException e2 = new MissingResourceException("Can't read " + file, ExternalResourceBundle.class.getName(), "");
			e2.initCause(e);
			throw e2;
		}
	}
}
