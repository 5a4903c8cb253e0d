/*
 * Shows a single checkbox for whether dialogs use a larger font, and stores the choice as the
 * roaming boolean "dialog.font.large", which defaults to false. load copies the stored value into
 * the checkbox and greys it out when the roaming store cannot be written. isDirty compares the
 * checkbox with the store, and save writes the checkbox back. The strings are held in a static
 * field, so a locale change reaches every instance.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class LargerDialogFontSizePreference extends Preference {
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	JCheckBox largeDialogFont = new JCheckBox(strings.get("prefsLargerFontSize"));
	private final float defaultFontSize;
	
	public LargerDialogFontSizePreference() {
		super(strings.get("Preference.DialogFontSize"), PreferenceGroup.ACCESSIBILITY_GROUP);
		defaultFontSize = UIManager.getFont("Panel.font").getSize2D();
		largeDialogFont.setToolTipText(strings.get("prefsLargerFontSizeTooltip"));
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);
		c.gridx = 0;
		c.gridy = 0;

		c.weightx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(largeDialogFont, c);
		// An empty panel in the next row takes all the vertical weight, so the checkbox stays
		// pinned to the top-left when the panel is taller than needed.
		c.gridy++;
		c.weighty = 1;
		c.weightx = 1;
		panel.add(new JPanel(), c);
	}
	
	public JPanel getPanel() {
		return panel;
	}

	
	public void load() throws Exception {
		// The box is enabled only when the roaming store is writable; the stored value is still
		// shown when it is not.
		largeDialogFont.setEnabled(PreferenceManager.roaming.canWrite());
		largeDialogFont.setSelected(PreferenceManager.roaming.getBoolean("dialog.font.large", false));
	}
	
	public boolean isDirty() {
		return largeDialogFont.isSelected() != PreferenceManager.roaming.getBoolean("dialog.font.large", false);
	}
	
	public boolean save() throws Exception {
		PreferenceManager.roaming.setBoolean("dialog.font.large", largeDialogFont.isSelected());
		return true;
	}

	public void updatePreferenceLocale(Locale l) {
		// strings is static, so this locale switch also affects the labels of every other instance
		// that reads from it.
		strings.setLocale(l);
		name = strings.get("Preference.DialogFontSize");
		largeDialogFont.setText(strings.get("prefsLargerFontSize"));
		largeDialogFont.setToolTipText(strings.get("prefsLargerFontSizeTooltip"));
	}

}
