/*
 * Menu check box item relabelled from a single key through the shared default string table.
 */
package com.t4l.i18n;

import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;

public class LocalizedCheckBoxMenuItem extends BetterCheckBoxMenuItem implements Localizable {
	private static final long serialVersionUID = 1L;
	protected String key = null;
	protected Locale locale = null;
	
	public LocalizedCheckBoxMenuItem(Action a, String key) {
		super(a);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedCheckBoxMenuItem(String key) {
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}
	
	public void updateLocale(Locale l) {
		// Returns early when the locale equals the last one applied, so repeated calls do nothing.
		if(key == null || l.equals(locale)) {
			return;
		}
		locale = l;
		
		// Sets the locale on the shared default table, which changes it for every other lookup
		// through that table.
		Strings.getDefaultStrings().setLocale(l);
		LocalizedMenuItem.updateMenuItem(this, key, "");
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy keeps only the key, not the action or the selection state.
		return new LocalizedCheckBoxMenuItem(this.key);
	}
}
