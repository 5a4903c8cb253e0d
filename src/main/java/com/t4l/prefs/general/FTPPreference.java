/*
 * Shows one checkbox that turns FTP on or off and stores the choice as a boolean in the roaming
 * preferences. The static isSupported and isEnabled checks combine an application-wide flag with
 * two stored keys, both defaulting to true. load fills the box from isEnabled, isDirty compares
 * the box with the stored flag, and save writes and persists only when they differ.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class FTPPreference extends Preference {

	public static final String IS_SUPPORTED_KEY = "ftp.available";

	public static final String IS_ENABLED_KEY = "ftp.enabled";

	public static boolean isSupported() {
		return Application.isFTPAllowed && PreferenceManager.roaming.getBoolean(IS_SUPPORTED_KEY, true);
	}

	public static boolean isEnabled() {
		// Enabled needs both the user's flag and support, so an application that forbids FTP
		// reports false whatever is stored.
		return PreferenceManager.roaming.getBoolean(IS_ENABLED_KEY, true) && isSupported();
	}

	JCheckBox allowFTP = new LocalizedCheckBox("FTPPreference.AllowFTP");
	ActionListener actionListener;

	JPanel panel = new JPanel(new GridBagLayout());

	public FTPPreference() {
		super(Strings.Get("FTPPreference.PanelTitle"), PreferenceGroup.FEATURES_GROUP);
		// Create Panel

		GridBagConstraints c = new GridBagConstraints();
		Insets norm = new Insets(3, 13, 3, 3);  // slightly indented on left side
		// Row 1
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = norm;
		c.gridwidth = 2;
		
		c.insets = new Insets(3, 3, 3, 3);
		panel.add(allowFTP, c);
	}

	public boolean isDirty() {
		boolean wasEnabled = PreferenceManager.roaming.getBoolean(IS_ENABLED_KEY, true);
		boolean isEnabled = allowFTP.isSelected();
		return isEnabled != wasEnabled;
	}

	@Override
	public void load() throws Exception {
		allowFTP.setSelected(isEnabled());
	}

	/**
	 * Returns true even when nothing changed; roaming.save() runs only after a write.
	 */
	public boolean save() throws Exception {
		if (isDirty()) {
			PreferenceManager.roaming.setBoolean(IS_ENABLED_KEY, allowFTP.isSelected());
			PreferenceManager.roaming.save();
		}
		return true;
	}

	/**
	 * Get the JPanel for this preference.
	 */
	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		allowFTP.setLocale(l);
	}
}
