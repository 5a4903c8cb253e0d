/*
 * Offers a single checkbox that allows or blocks K12Share, kept as a boolean under IS_ENABLED_KEY
 * in the roaming preferences. Support needs both Application.isK12ShareAllowed and a stored
 * availability key, and the stored keys default to true when absent. load shows isEnabled, isDirty
 * compares the box only with the stored enabled flag, and save writes and persists the flag only
 * when isDirty is true.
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

public class K12SharePreference extends Preference {

	public static final String IS_SUPPORTED_KEY = "k12share.available";

	public static final String IS_ENABLED_KEY = "k12share.enabled";

	public static boolean isSupported() {
		// Both the application flag and the stored availability key must be true; a missing key
		// counts as available.
		return Application.isK12ShareAllowed && PreferenceManager.roaming.getBoolean(IS_SUPPORTED_KEY, true);
	}

	public static boolean isEnabled() {
		return PreferenceManager.roaming.getBoolean(IS_ENABLED_KEY, true) && isSupported();
	}

	JCheckBox allowK12Share = new LocalizedCheckBox("K12SharePreference.AllowK12Share");
	ActionListener actionListener;

	JPanel panel = new JPanel(new GridBagLayout());

	public K12SharePreference() {
		super(Strings.Get("K12SharePreference.PanelTitle"), PreferenceGroup.FEATURES_GROUP);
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
		panel.add(allowK12Share, c);
	}

	public boolean isDirty() {
		boolean wasEnabled = PreferenceManager.roaming.getBoolean(IS_ENABLED_KEY, true);
		boolean isEnabled = allowK12Share.isSelected();
		return isEnabled != wasEnabled;
	}

	@Override
	public void load() throws Exception {
		allowK12Share.setSelected(isEnabled());
	}

	/**
	 * Nothing is written when the box matches the stored flag; the method reports success either
	 * way.
	 */
	public boolean save() throws Exception {
		if (isDirty()) {
			PreferenceManager.roaming.setBoolean(IS_ENABLED_KEY, allowK12Share.isSelected());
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
		allowK12Share.setLocale(l);
	}
}
