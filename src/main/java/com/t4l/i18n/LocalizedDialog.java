/*
 * Dialog whose title is looked up by key in a given string table and set again when the locale
 * changes.
 */
package com.t4l.i18n;

import com.t4l.Application;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.util.Locale;

import javax.swing.JDialog;

public class LocalizedDialog extends JDialog implements Localizable {
	
	Strings strings;
	String key;
	
	public LocalizedDialog(Frame owner, Strings strings, String titleKey, boolean modal) {
		super(owner, modal);
		
		// When the roaming "verbose" preference is on, the title key and any switch to a
		// family-specific key are printed to standard output.
		boolean output = PreferenceManager.roaming.getBoolean("verbose", false);
		
		if(output) System.out.println("localized dialog: " + titleKey);
		
		this.strings = strings;
		
		// prefer a title specific to the application family when one exists
		if(strings.get(titleKey + "." + Application.getApplicationFamily()) != null) {
			if(output) System.out.println("Switching!");
			key = titleKey + "." + Application.getApplicationFamily();
		} else {
			key = titleKey;
		}
		
		updateLocale(strings.getLocale());
	}
	
	public void updateLocale(Locale l) {
		if(strings == null) {
			// A null table leaves the title unchanged.
			return;
		}
		
		this.strings.setLocale(l);
		if(key != null) {
			setTitle(strings.get(key));
		}
	}
}
