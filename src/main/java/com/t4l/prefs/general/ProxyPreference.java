/*
 * Builds a Swing form for HTTP proxy settings: an auto or manual radio pair (a single checkbox on
 * Linux), host and port fields, and an optional user name and password. load copies the roaming
 * preferences into the controls and then calls the shared action listener with a null event, so
 * enabled states and label colours match the loaded values. The same listener runs on every
 * toggle, so the dependent fields follow the current choice. save writes the controls back, blanks
 * host, port and credentials when manual data is off, persists the roaming store and calls
 * Proxy.initialize. updatePreferenceLocale switches the static Strings locale and relabels the
 * controls.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.net.Proxy;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

/**
 * Change proxy settings.
 */
public class ProxyPreference extends Preference {
	/**
	 * Static, so the locale set in updatePreferenceLocale applies to this one Strings reference
	 * for every instance.
	 */
	static Strings strings = Strings.getDefaultStrings();

	/**
	 * Added to the panel only on Linux, where it replaces the radio pair as the switch for manual
	 * data; on other systems it is never shown, but the listener still sets its enabled state.
	 */
	JCheckBox useProxySettings = new JCheckBox(strings.get("prefsProxyUseProxy"));
	JLabel proxyLabel = new JLabel(strings.get("prefsProxyServerLabel"));
	JLabel portLabel = new JLabel(strings.get("prefsProxyPortLabel"));
	JTextField proxyField = new LocalizedTextField(15);
	JTextField portField = new LocalizedTextField(5);

	JCheckBox useUserSettings = new JCheckBox(strings.get("prefsProxyUserLabel"));
	JLabel nameLabel = new JLabel(strings.get("prefsProxyIDLabel"));
	JLabel passwordLabel = new JLabel(strings.get("prefsProxyPasswordLabel"));
	JTextField nameField = new LocalizedTextField(15);
	JPasswordField passwordField = new JPasswordField(15);
	/**
	 * A read-only, transparent, word-wrapping text area of 2 rows by 25 columns, used as a
	 * multi-line label under the port field.
	 */
	JTextArea extraLabel = new JTextArea(strings.get("prefsProxyExtraLabel"), 2, 25);

	JRadioButton autoButton = new JRadioButton(strings.get("prefsProxyAutoDetectLabel"));
	JRadioButton manualButton = new JRadioButton(strings.get("prefsProxyManualLabel"));

	/**
	 * One handler for all four toggles; load also calls it directly with a null event.
	 */
	ActionListener actionListener;

	JPanel panel;

	/**
	 * Create the pane.
	 */
	public ProxyPreference() {
		super(PreferenceGroup.PROXY_GROUP);

		// Set up text area
		extraLabel.setLineWrap(true);
		extraLabel.setWrapStyleWord(true);
		extraLabel.setEditable(false);
		extraLabel.setOpaque(false);
		// Uses the JLabel font so this text reads like the labels beside it.
		extraLabel.setFont(nameLabel.getFont());

		// Set up tool tips
		autoButton.setToolTipText(strings.get("prefsProxyAutoDetectLabelTooltip"));
		manualButton.setToolTipText(strings.get("prefsProxyManualLabelTooltip"));
		useProxySettings.setToolTipText(strings.get("prefsProxyUseProxyTooltip"));
		proxyField.setToolTipText(strings.get("prefsProxyServerLabelTooltip"));
		portField.setToolTipText(strings.get("prefsProxyPortLabelTooltip"));
		useUserSettings.setToolTipText(strings.get("prefsProxyUserLabelToolTip"));
		nameField.setToolTipText(strings.get("prefsProxyIDLabelTooltip"));
		passwordField.setToolTipText(strings.get("prefsProxyPasswordLabelTooltip"));

		// Set up panel
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Labels use indent (18 pixels on the left) and fields use norm (13 pixels), so the labels
		// sit slightly to the right of the top-row controls.
		Insets indent = new Insets(3, 18, 3, 3);
		Insets norm = new Insets(3, 13, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = norm;
		c.gridwidth = 2;
		c.insets = new Insets(3, 3, 3, 3);

		// Two rows for the radio buttons, or one row for the Linux checkbox; the row counter is
		// then stepped past them before the host row.
		if (!OSTricks.usingLinux) {
			panel.add(autoButton, c);
			c.gridy++;
			panel.add(manualButton, c);
			c.gridy++;
		} else {
			// For Linux we need the check box
			panel.add(useProxySettings, c);
		}
		c.insets = norm;
		c.gridy++;
		c.insets = indent;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		// Labels go right-aligned in column 0; after the port label the row steps back up so the
		// fields in column 1 line up with their labels.
		panel.add(proxyLabel, c);
		c.gridy++;
		panel.add(portLabel, c);
		c.gridy--;

		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		panel.add(proxyField, c);
		c.gridy++;
		panel.add(portField, c);
		c.gridy++;
		// Back to column 0 on the next row for the full-width text and checkbox.
		c.gridx = 0;

		c.gridwidth = 2;
		c.insets = indent;
		panel.add(extraLabel, c);
		c.gridy++;
		c.gridwidth = 2;
		c.insets = norm;
		panel.add(useUserSettings, c);
		c.gridy++;
		c.insets = indent;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		panel.add(nameLabel, c);
		c.gridy++;
		panel.add(passwordLabel, c);
		// Same step-down-then-up pattern as the host and port rows.
		c.gridy--;

		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		panel.add(nameField, c);
		c.gridy++;
		panel.add(passwordField, c);
		// An empty panel in the last row takes all the vertical weight, which keeps the form at
		// the top of the pane.
		c.weighty = 1.0;
		c.gridy++;
		// Gives the password field the same font as the name field so the two rows match.
		passwordField.setFont(nameField.getFont());
		panel.add(new JPanel(), c);

		// Action to enable fields
		actionListener = new ActionListener() {
			/**
			 * @param e if null, we're just setting up.
			 */
			public void actionPerformed(ActionEvent e) {
				// Prefill runs only when the user selects manual, both fields are empty, Proxy
				// reports a non-empty host and the port is not -1; e.g. empty fields with a
				// reported host "h" and port 8080 become "h" and "8080". A null event skips this
				// step.
				if (e != null && e.getSource() == manualButton)
					if (manualButton.isSelected()) {
						// Check if proxies have been set already
						if (StringUtils.isEmpty(proxyField.getText()) && StringUtils.isEmpty(portField.getText()))
							if (false == StringUtils.isEmpty(com.t4l.net.Proxy.getHttpProxyHost()) && -1 != com.t4l.net.Proxy.getHttpProxyPort()) {
								proxyField.setText(com.t4l.net.Proxy.getHttpProxyHost());
								portField.setText("" + com.t4l.net.Proxy.getHttpProxyPort());
							}
					}

				// On Linux the checkbox decides and stays clickable; elsewhere the manual button
				// decides and the checkbox is enabled only with it.
				boolean enable = manualButton.isSelected();
				if (OSTricks.usingLinux) {
					enable = useProxySettings.isSelected();
					useProxySettings.setEnabled(true);
				} else {
					useProxySettings.setEnabled(enable);
				}

				proxyLabel.setEnabled(enable);
				portLabel.setEnabled(enable);
				extraLabel.setEnabled(enable);
				proxyField.setEnabled(enable);
				portField.setEnabled(enable);
				useUserSettings.setEnabled(enable);
				// Credentials are editable only when manual data is on and the user checkbox is
				// ticked.
				nameField.setEnabled(enable && useUserSettings.isSelected());
				passwordField.setEnabled(enable && useUserSettings.isSelected());

				// Set up color
				if (useUserSettings.isSelected() && useUserSettings.isEnabled()) {
					nameLabel.setForeground(Color.black);
					passwordLabel.setForeground(Color.black);
				} else {
					nameLabel.setForeground(Color.gray);
					passwordLabel.setForeground(Color.gray);
				}

				if (enable) {
					proxyLabel.setForeground(Color.black);
					portLabel.setForeground(Color.black);
					extraLabel.setForeground(Color.black);
				} else {
					proxyLabel.setForeground(Color.gray);
					portLabel.setForeground(Color.gray);
					extraLabel.setForeground(Color.gray);
				}
			}
		};

		useProxySettings.addActionListener(actionListener);
		useUserSettings.addActionListener(actionListener);
		autoButton.addActionListener(actionListener);
		manualButton.addActionListener(actionListener);

		// Grouping makes auto and manual mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(autoButton);
		bg.add(manualButton);
	}

	public boolean isDirty() {
		return false;
	}

	/**
	 * Load the proxy information.
	 */
	@Override
	public void load() throws Exception {
		// The stored value selects a radio button only if it is exactly "auto" or "manual".
		String config = PreferenceManager.roaming.getString("proxy.settings", Proxy.PROXY_CONFIGURATION_DEFAULT_VALUE);
		autoButton.setSelected(config.equals("auto"));
		manualButton.setSelected(config.equals("manual"));
		// This is replaced a few lines below by whether a host is stored, so the stored host
		// decides the checkbox.
		useProxySettings.setSelected(PreferenceManager.roaming.getBoolean("Proxy.manualProxySet", Proxy.PROXY_MANUAL_PROXY_SET_DEFAULT_VALUE));

		String proxyServer = PreferenceManager.roaming.getString("Proxy.proxyHost", "");
		String proxyPort = PreferenceManager.roaming.getString("Proxy.proxyPort", "");

		boolean proxyUserSet = PreferenceManager.roaming.getBoolean("Proxy.proxyUserSet", false);

		String proxyUser = PreferenceManager.roaming.getString("Proxy.http.proxyUser", "");
		String proxyPassword = PreferenceManager.roaming.getString("Proxy.http.proxyPassword", "");

		if (StringUtils.isEmpty(proxyServer)) useProxySettings.setSelected(false);
		else useProxySettings.setSelected(true);

		proxyField.setText(proxyServer);
		portField.setText(proxyPort);

		useUserSettings.setSelected(proxyUserSet);

		// The credential checkbox is cleared when either the stored user or the stored password is
		// empty, even if the stored flag says a user is set.
		if (StringUtils.isEmpty(proxyUser) || StringUtils.isEmpty(proxyPassword)) useUserSettings.setSelected(false);
		nameField.setText(proxyUser);
		passwordField.setText(proxyPassword);

		// Must run after all fields are filled so enabled states and colours match the loaded
		// values.
		actionListener.actionPerformed(null);
	}

	/**
	 * Save the preference.
	 */
	public boolean save() throws Exception {
		// Save "automatically detect proxy" setting option among other things
		if (autoButton.isSelected()) {
			// Any state other than auto selected, including neither button, is stored as "manual".
			PreferenceManager.roaming.setString("proxy.settings", "auto");
		} else {
			PreferenceManager.roaming.setString("proxy.settings", "manual");
		}

		boolean useManualData = manualButton.isSelected();

		// On Linux the checkbox, not the radio pair, decides whether host, port and credentials
		// are kept.
		if (OSTricks.usingLinux) useManualData = useProxySettings.isSelected();

		if (useManualData) {
			PreferenceManager.roaming.setBoolean("Proxy.manualProxySet", true);
			PreferenceManager.roaming.setString("Proxy.proxyHost", proxyField.getText());
			PreferenceManager.roaming.setString("Proxy.proxyPort", portField.getText());
			if (useUserSettings.isSelected()) {
				PreferenceManager.roaming.setBoolean("Proxy.proxyUserSet", true);
				PreferenceManager.roaming.setString("Proxy.http.proxyUser", nameField.getText());
				PreferenceManager.roaming.setString("Proxy.http.proxyPassword", passwordField.getText());
			} else {
				PreferenceManager.roaming.setBoolean("Proxy.proxyUserSet", false);
				PreferenceManager.roaming.setString("Proxy.http.proxyUser", "");
				PreferenceManager.roaming.setString("Proxy.http.proxyPassword", "");
			}
		} else {
			// With manual data off, host, port and credentials are blanked, so a later load finds
			// an empty host and clears the checkbox.
			PreferenceManager.roaming.setBoolean("Proxy.manualProxySet", false);
			PreferenceManager.roaming.setString("Proxy.proxyHost", "");
			PreferenceManager.roaming.setString("Proxy.proxyPort", "");

			PreferenceManager.roaming.setBoolean("Proxy.proxyUserSet", false);
			PreferenceManager.roaming.setString("Proxy.http.proxyUser", "");
			PreferenceManager.roaming.setString("Proxy.http.proxyPassword", "");
		}

		// The store is persisted before Proxy.initialize runs; the method returns true whenever no
		// exception escapes.
		PreferenceManager.roaming.save();

		// Now update Proxy for any changes
		Proxy.initialize();
		return true;
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		// Changes the locale of the shared static Strings before the texts below are fetched from
		// it.
		strings.setLocale(l);

		autoButton.setText(strings.get("prefsProxyAutoDetectLabel"));
		manualButton.setText(strings.get("prefsProxyManualLabel"));
		useProxySettings.setText(strings.get("prefsProxyUseProxy"));
		proxyLabel.setText(strings.get("prefsProxyServerLabel"));
		portLabel.setText(strings.get("prefsProxyPortLabel"));
		useUserSettings.setText(strings.get("prefsProxyUserLabel"));
		nameLabel.setText(strings.get("prefsProxyIDLabel"));
		passwordLabel.setText(strings.get("prefsProxyPasswordLabel"));
		extraLabel.setText(strings.get("prefsProxyExtraLabel"));

		// Set up tool tips
		useProxySettings.setToolTipText(strings.get("prefsProxyUseProxyTooltip"));
		proxyField.setToolTipText(strings.get("prefsProxyServerLabelTooltip"));
		portField.setToolTipText(strings.get("prefsProxyPortLabelTooltip"));
		useUserSettings.setToolTipText(strings.get("prefsProxyUserLabelToolTip"));
		nameField.setToolTipText(strings.get("prefsProxyIDLabelTooltip"));
		passwordField.setToolTipText(strings.get("prefsProxyPasswordLabelTooltip"));
	}
}
