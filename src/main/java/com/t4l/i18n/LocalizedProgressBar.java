/*
 * Fills the progress bar's string from a Strings bundle by key; setLocalizedString stores the
 * bundle and key, then applies them at once through updateLocale.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;

/**
 * Provides the functionality of JProgressBar with a string key and strings
 * bundle to provide the progress string
 */
public class LocalizedProgressBar extends JProgressBar implements Localizable {
	Strings strings;

	String key;

	public LocalizedProgressBar() {
		super();
	}

	public LocalizedProgressBar(BoundedRangeModel newModel) {
		super(newModel);
	}

	public LocalizedProgressBar(int orient, int min, int max) {
		super(orient, min, max);
	}

	public LocalizedProgressBar(int min, int max) {
		super(min, max);
	}

	public LocalizedProgressBar(int orient) {
		super(orient);
	}

	public void setLocalizedString(Strings strings, String key) {
		this.strings = strings;
		this.key = key;

		// strings must not be null here, since its locale is read to show the text right away.
		updateLocale(strings.getLocale());
	}

	public void updateLocale(Locale l) {
		// Until setLocalizedString has run there is no bundle, so locale changes are ignored.
		if (strings == null)
			return;

		strings.setLocale(l);

		if (key != null)
			setString(strings.get(key));
	}

}
