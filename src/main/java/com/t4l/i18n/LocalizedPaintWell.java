/*
 * Shows a tool tip on the well's button, looked up by key from a Strings bundle that falls back to
 * Strings.DEFAULT; setting the key or changing the locale reads it again.
 */
package com.t4l.i18n;

import com.t4l.swing.PaintWell;
import com.t4l.util.Strings;

import java.awt.Color;
import java.util.Locale;

/**
 * Localized paint well that just sets its tool tip to a localized value
 */
public class LocalizedPaintWell extends PaintWell implements
		Localizable {

	private String tooltipKey;
	private Strings strings;

	public LocalizedPaintWell(Color c) {
		super(c);
	}

	public LocalizedPaintWell(Color c, boolean clickable) {
		super(c, clickable);
	}

	public LocalizedPaintWell(Color c, boolean clickable, int w, int h) {
		super(c, clickable, w, h);
	}

	public void setToolTipKey(String tipKey) {
		tooltipKey = tipKey;
		// Passing null makes updateLocale fall back to Locale.getDefault().
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		if (strings == null)
			strings = Strings.DEFAULT;
		
		if (l == null)
			l = Locale.getDefault();

		strings.setLocale(l);

		// Without a key, the button's tip is left as it is.
		if (tooltipKey != null)
			button.setToolTipText(strings.get(tooltipKey));
	}
}
