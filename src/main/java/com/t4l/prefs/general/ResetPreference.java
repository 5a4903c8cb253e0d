/*
 * Shows one button that, once the user accepts a warning dialog, clears the roaming preferences,
 * calls PreferenceManager.resetToINI and, if setSaveablePanel gave it a SaveablePanel, tells that
 * panel to load again so its panes show the new values. The pane keeps no settings of its own:
 * load does nothing, and isDirty and save both return false.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedButton;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Reset preferences to their defaults.
 */
public class ResetPreference extends Preference {
	static Strings strings = Strings.getDefaultStrings();

	LocalizedButton resetPrefs = new LocalizedButton(strings, "prefsResetToDefault");
	JPanel panel;

	SaveablePanel parentSaveable;

	/**
	 * Create the pane.
	 */
	public ResetPreference() {
		super(PreferenceGroup.RESET_GROUP);

		// Create the control
		resetPrefs.setToolTipText(strings.get("prefsResetToDefaultTooltip"));

		panel = new JPanel();

		// Put it to a pane
		panel.add(resetPrefs);

		// Warn the user, that this is nuking their preferences.
		resetPrefs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The host is cast to Frame to own the dialog; b is true only when the user
				// accepts, otherwise nothing changes.
				boolean b = MessageDialog.showWarningDialog((Frame) getHost(), strings.get("prefsResetWarning"), true);
				if (b) {
					// Clearing, then resetToINI, then the reload, so the panes read the state both
					// calls leave.
					PreferenceManager.roaming.clear();
					PreferenceManager.resetToINI();
					// The reload is skipped when no panel was set; a load failure is printed and
					// does not stop the reset.
					if (parentSaveable != null) try {
						parentSaveable.load();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Nothing to load.
	 */
	@Override
	public void load() throws Exception {
	}

	/**
	 * Returns false.
	 */
	public boolean isDirty() {
		return false;
	}

	/**
	 * Nothing to save; returns false.
	 */
	public boolean save() throws Exception {
		return false;
	}

	/**
	 * Must be called before the button is used, or the other panes are not reloaded after a reset.
	 */
	public void setSaveablePanel(SaveablePanel p) {
		this.parentSaveable = p;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);

		resetPrefs.setText(strings.get("prefsResetToDefault"));
		resetPrefs.setToolTipText(strings.get("prefsResetToDefaultTooltip"));
	}
}
