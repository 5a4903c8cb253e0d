/*
 * Panel for PNG export: a description and an optional transparency checkbox. Checkbox changes are
 * fired as "Transparent Background" events and saved to roaming preferences. The constructor sets
 * the checkbox from the caller's default and does not restore the saved value;
 * restoreSavedSettings does that. Locale updates go through updateRunnable, which runs directly on
 * the Swing event thread and is otherwise handed to MiscAWT.invokeLater.
 */
package com.t4l.image.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.editor.Editor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PngImageToolkitEditor extends ImageToolkitEditor {

	JCheckBox checkBox;
	boolean basicText;

	public PngImageToolkitEditor(boolean basicText, boolean includeTransparencyOption,
			boolean transparencyOnByDefault) {

		setLayout(new GridBagLayout());

		this.basicText = basicText;

		boolean transparency = transparencyOnByDefault;

		checkBox = new JCheckBox(Strings.Get("ImageToolkitEditor.TransparencyLabel"));
		// The checkbox is built, labelled and wired even when includeTransparencyOption keeps it
		// off the panel, so getSettings and saveSettings still use its state.
		checkBox.setSelected(transparency);
		checkBox.setToolTipText(Strings.Get("ToolkitEditor.TransparencyCheckboxTip"));
		checkBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean b = checkBox.isSelected();

				// The old value is the negation of the current selection.
				firePropertyChangeListeners("Transparent Background", new Boolean(!b), new Boolean(b));
			}
		});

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

		gbc.insets = separatorInsets;
		gbc.gridy = 1;

		add(s, gbc);

		// Row 2 holds the optional checkbox across both columns; the filler follows in row 3
		// either way.
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;

		if (includeTransparencyOption) {
			add(checkBox, gbc);
		}

		// fluff
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridy++;
		gbc.weighty = 1.0;
		JPanel fluff = new JPanel();
		add(fluff, gbc);
		fluff.setOpaque(false);

		updateLocale(null);
	}

	public String getTitle() {
		return "PNG";
	}

	@Override
	public String getDescription() {
		String r = null;

		if (basicText) {
			r = Strings.Get("ImageToolkitEditor.PNGDescriptionBasic");
		} else {
			r = Strings.Get("ImageToolkitEditor.PNGDescription");
		}

		return r;
	}

	@Override
	public void saveSettings() {

		PreferenceManager.roaming.setBoolean("pngimagetoolkiteditor.background", checkBox.isSelected());
	}

	@Override
	public void restoreSavedSettings() {
		// Defaults to true when nothing has been saved.
		boolean b = PreferenceManager.roaming.getBoolean("pngimagetoolkiteditor.background", true);

		checkBox.setSelected(b);
	}

	@Override
	public Map getSettings() {
		Hashtable table = new Hashtable();

		table.put("Transparent Background", new Boolean(checkBox.isSelected()));
		return table;
	}

	@Override
	public String getFileSuffix() {
		return "PNG";
	}

	/**
	 * Field initializers run before the constructor body, so this is ready when the constructor
	 * ends with updateLocale.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			checkBox.setText(Strings.Get("ImageToolkitEditor.TransparencyLabel"));
			checkBox.setToolTipText(Strings.Get("ToolkitEditor.TransparencyCheckboxTip"));
			description.setText(getDescription());
		}
	};

	@Override
	public void updateLocale(Locale l) {

		// Swing components are meant to be changed on the event thread; off it, the same work is
		// deferred through MiscAWT.invokeLater.
		if (SwingUtilities.isEventDispatchThread())
			updateRunnable.run();
		else
			MiscAWT.invokeLater(updateRunnable);

	}

}
