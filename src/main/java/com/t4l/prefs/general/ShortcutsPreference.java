/*
 * A read-only pane showing a three-column table (Windows, OSX, Shortcut) inside a scroll pane that
 * fills the whole panel. loadTable replaces every row with tab-separated lines. load and
 * updatePreferenceLocale do nothing, isDirty returns false and save returns true, so the pane
 * never asks to be saved.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

public class ShortcutsPreference extends Preference {
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	JTextArea textArea;
	JTable table;
	/**
	 * Overrides isCellEditable so no cell of the table can be edited.
	 */
	DefaultTableModel model = new DefaultTableModel() {
		@Override
		public boolean isCellEditable(int rowIndex, int mColIndex) {
			return false;
		}
	};
	ApplicationFrame frame;

	/**
	 * Create the pane.
	 */
	public ShortcutsPreference(ApplicationFrame frame) {
		super(strings.get("Preference.KeyboardShortcuts"), PreferenceGroup.ACCESSIBILITY_GROUP);
		this.frame = frame;

		// Set up the table
		table = new JTable(model);
		model.addColumn("Windows");
		model.addColumn("OSX");
		model.addColumn("Shortcut");

		textArea = new JTextArea();

		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		// A 10-point font derived from the area's default.
		textArea.setFont(textArea.getFont().deriveFont(10f));

		// The vertical bar always shows and the horizontal bar never does, so the columns share
		// the visible width.
		JScrollPane scrollPane = new JScrollPane(table,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Set up panel
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 1.0;

		// Fill in both directions with full weights, so the scroll pane takes all the space in the
		// panel.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		panel.add(scrollPane, c);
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
	 * Nothing to save; returns true.
	 */
	public boolean save() throws Exception {
		return true;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
	}

	/**
	 * Fills the table from tab-separated lines.
	 */
	private void loadTable(String csv) {
		// Removes old rows first, so a second load replaces rather than appends.
		while (model.getRowCount() > 0)
			model.removeRow(0);

		BufferedReader reader = new BufferedReader(new StringReader(csv));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line becomes one row split on tabs, e.g. "Ctrl+C\tCmd+C\tCopy" gives three
				// cells; String.split drops trailing empty fields, so "a\t\t" gives one cell.
				model.addRow(line.split("\t"));
			}
		} catch (Exception e) {
		}
	}
}
