/*
 * Shows a spinner for how many recent documents to keep, from 1 to 50 in steps of 1, stored as an
 * int under PREF_KEY in the roaming preferences. load copies the stored value (default 10) into
 * the spinner. A change listener compares every spinner value with the stored one to keep isDirty
 * current, and save writes the spinner value back.
 */
package com.t4l.prefs.general;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentDocumentsLimitPreference extends Preference {
	public static final String PREF_KEY = "RecentDocumentsLimitPreference";
	public static final int MAXIMUM_LIMIT = 50;
	public static final int DEFAULT_LIMIT = 10;

	private LocalizedSpinner limitSpinner = new LocalizedSpinner("RecentDocumentsLimitPreference.limitSpinnerTip");
	private LocalizedLabel limitLabel = new LocalizedLabel("RecentDocumentsLimitPreference.limitLabel");
	private boolean isDirty = false;

	private JPanel panel;

	public RecentDocumentsLimitPreference() {
		super(Strings.Get("RecentDocumentsLimitPreference.prefName"), PreferenceGroup.GENERAL_GROUP);

		// Starts at 10; the model holds the value between 1 and 50.
		SpinnerNumberModel model = new SpinnerNumberModel(DEFAULT_LIMIT, 1, MAXIMUM_LIMIT, 1);
		limitSpinner.setModel(model);

		limitSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int currentValue = (Integer) limitSpinner.getValue();
				int prefsValue = PreferenceManager.roaming.getInt(PREF_KEY, DEFAULT_LIMIT);

				// Recomputed against the stored value on each change, so moving 10 to 11 and back
				// to 10 leaves it not dirty.
				isDirty = currentValue != prefsValue;
			}
		});

		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, 3);
		c.weightx = 0.0;
		c.weighty = 1.0;

		panel.add(limitLabel, c);

		c.insets = new Insets(0, 3, 0, 0);
		c.gridx++;

		panel.add(limitSpinner, c);
	}

	public boolean save() throws Exception {
		try {
			int currentValue = (Integer) limitSpinner.getValue();
			PreferenceManager.roaming.setInt(PREF_KEY, currentValue);
			return true;
		} catch (Throwable t) {
			ErrorManager.println(t);
			return false;
		}
	}

	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public void load() throws Exception {
		int prefsValue = PreferenceManager.roaming.getInt(PREF_KEY, DEFAULT_LIMIT);
		// If this differs from the spinner's current value, the listener fires and compares it
		// with the same stored value, so isDirty ends false.
		limitSpinner.setValue(prefsValue);
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
	}
}
