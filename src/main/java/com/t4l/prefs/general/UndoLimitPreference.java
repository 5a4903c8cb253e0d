/*
 * Offers four undo limit levels in a combo box and converts between them and a stored count. load
 * turns the stored count into a level by range, and getValue turns a level into a fixed count.
 * save writes that count both to the roaming preference and to the live ActionManager limit, which
 * isDirty compares against.
 */
package com.t4l.prefs.general;

import com.t4l.action.ActionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UndoLimitPreference extends Preference {
	
	static Strings strings = Strings.getDefaultStrings();
	JComboBox box = new JComboBox();
	JLabel label = new JLabel(strings.get("prefsUndoLimitLabel"));
	
	JPanel panel;
	
	public UndoLimitPreference() {
		super(strings.get("Preference.UndoLimit0"),PreferenceGroup.GENERAL_GROUP);
		box.setToolTipText(strings.get("prefsUndoLimitLabelTooltip"));
		
		panel = new JPanel(new GridBagLayout());
		box.addItem(strings.get("prefsUndoLimitLow"));
		box.addItem(strings.get("prefsUndoLimitMedium"));
		box.addItem(strings.get("prefsUndoLimitHigh"));
		box.addItem(strings.get("prefsUndoLimitUnlimited"));
		
		// Empty panels with weight take the spare width and height, so the label and box keep
		// their preferred sizes at the top left.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0,0,0,3);
		c.weightx = 0.0;
		c.weighty = 1.0;
		panel.add(label,c);
		c.insets = new Insets(0,3,0,0);
		c.gridx++;
		panel.add(box,c);
		c.weightx = 1.0;
		c.gridx++;
		panel.add(new JPanel(),c);
		
		c.gridy++;
		c.weighty = 1.0;
		c.weightx = 1.0;
		panel.add(new JPanel(),c);

	}

	public boolean isDirty() {
		// Compares with the live limit, not with the stored preference.
		if (getValue() != ActionManager.undoLimit) {
			return true;
		}
		return false;
	}

	public static String prefKey = "actionManager.undoQueue.limit";
	
	public void load() {
		// Missing values read as 50. The ranges send each count that getValue writes back to its
		// own level: 5, 50, 200 and Long.MAX_VALUE give indices 0 to 3. Another count such as 300
		// shows as high and is saved as 200.
		long i = PreferenceManager.roaming.getLong(prefKey, 50L);
		if (i < 10) { box.setSelectedIndex(0); }
		else if (i < 100) { box.setSelectedIndex(1); }
		else if (i < 500) { box.setSelectedIndex(2); }
		else { box.setSelectedIndex(3); }
	}

	public long getValue() {
		// Index 0 and no selection (-1) both give 5.
		long l = 5;
		int i = box.getSelectedIndex();
		if (i==1) { l = 50; }
		if (i==2) { l = 200; }
		if (i==3) { l = Long.MAX_VALUE; }
		return l;
	}
	
	public boolean save() {
		
		long l = getValue();
		
		PreferenceManager.roaming.setLong(prefKey, l);
		ActionManager.undoLimit = l;
		
		return true;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
		name = strings.get("Preference.UndoLimit0");
		label.setText(strings.get("prefsUndoLimitLabel"));
		box.setToolTipText(strings.get("prefsUndoLimitLabelTooltip"));
		// The selection is kept across the rebuild of the items.
		int selectedIndex = box.getSelectedIndex();
		// The items are re-added in the same order, so each index still maps to the same count in
		// getValue.
		box.removeAllItems();
		
		box.addItem(strings.get("prefsUndoLimitLow"));
		box.addItem(strings.get("prefsUndoLimitMedium"));
		box.addItem(strings.get("prefsUndoLimitHigh"));
		box.addItem(strings.get("prefsUndoLimitUnlimited"));
		if (selectedIndex != -1) { box.setSelectedIndex(selectedIndex); }
		
	}

}
