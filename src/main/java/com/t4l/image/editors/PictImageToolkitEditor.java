/*
 * Settings panel for PICT export with no options: a description, a separator and a filler that
 * takes spare vertical space, an empty settings map, and saving and restoring that do nothing. The
 * description area gets its text only when updateLocale runs, and the constructor does not call
 * it.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSeparator;

public class PictImageToolkitEditor extends ImageToolkitEditor {

	public PictImageToolkitEditor() {
		setLayout(new GridBagLayout());

		Insets normalInsets = Editor.normalInsets;
		Insets separatorInsets = new Insets(5, 0, 15, 0);
		JSeparator s = new JSeparator(JSeparator.HORIZONTAL);

		GridBagConstraints gbc;
		gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = normalInsets;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;

		add(description, gbc);

		// The separator row uses wider top and bottom insets than the description row above it.
		gbc.insets = separatorInsets;
		gbc.gridy = 1;

		add(s, gbc);

		// fluff
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridy++;
		gbc.weighty = 1.0;
		JPanel fluff = new JPanel();
		add(fluff, gbc);
		fluff.setOpaque(false);
	}

	public String getDescription() {
		return Strings.Get("ImageToolkitEditor.PICTDescription");
	}

	public String getFileSuffix() {
		return "PICT";
	}

	public Map getSettings() {
		// A fresh empty table on each call, so there are no values to read.
		return new Hashtable();
	}

	public void saveSettings() {
	}

	public void restoreSavedSettings() {
	}

	@Override
	public void updateLocale(Locale l) {
		description.setText(getDescription());
	}

}
