package com.t4l.i18n;

import com.t4l.swing.JLink;
import com.t4l.util.Strings;

import java.util.Locale;

/**
 * Provides the functionality of JLink with a string key and strings bundle to
 * provide link URL and label
 */
public class LocalizedLink extends JLink implements Localizable {
	Strings strings;

	String key;
	String linkKey;

	/**
	 * Text and link URL each come from their own key in the given bundle; a null key leaves that
	 * part unset.
	 */
	public LocalizedLink(Strings strings, String textKey, String linkKey) {
		super(null, null);

		this.strings = strings;

		this.key = textKey;
		this.linkKey = linkKey;

		updateLocale(strings.getLocale());
	}

	public void updateLocale(Locale l) {
		if (strings == null)
			return;

		// Setting the locale on the shared bundle changes it for every other user of the same
		// Strings instance.
		strings.setLocale(l);

		if (key != null)
			setText(strings.get(key));

		if (linkKey != null)
			setLinkLocation(strings.get(linkKey));
	}

}
