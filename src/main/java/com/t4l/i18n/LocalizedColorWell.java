/*
 * Color well whose inner button gets its tooltip from a key, looked up in the default string
 * table.
 */
package com.t4l.i18n;

import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.Color;
import java.util.Locale;

public class LocalizedColorWell extends ColorWell implements Localizable {
	private String tooltipKey;
	private Strings strings;
	
	public LocalizedColorWell(Color c) {
		super(c);
	}
	
	public LocalizedColorWell(Color c, boolean clickable) {
		super(c, clickable);
	}

	public LocalizedColorWell(Color c, boolean clickable, int width, int height) {
		super(c, clickable, width, height);
	}

	public void setToolTipKey(String tipKey) {
		tooltipKey = tipKey;
		updateLocale(null);
	}
	
	@Override
	public void updateLocale(Locale l) {
		if(strings == null) {
			// The table is chosen lazily as Strings.DEFAULT, so the setLocale below changes the
			// shared table.
			strings = Strings.DEFAULT;
		}
		
		if(l == null) {
			l = Locale.getDefault();
		}
		strings.setLocale(l);

		// With no key, the button's tooltip is left as it was.
		if(tooltipKey != null) {
			button.setToolTipText(strings.get(tooltipKey));
		}
	}
}
