/*
 * Lets the user pick how library thumbnails are laid out, and stores a Mode name as a string under
 * "libraryView" in the roaming preferences. Combo indexes 0 to 3 map to uiDefault, list, icon and
 * iconNoLabel in both load and getDisplayedMode. uiDefault is resolved through
 * UIPreference.isSmallScreen into list or icon. checkForChange compares the resolved mode with the
 * last one seen and notifies static, shared listeners. It runs at construction, on roaming changes
 * to this key, and when UIPreference changes.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Preference for the layout of thumbnails in the library.
 */
public class LibraryViewPreference extends Preference {
	public static final String PREFERENCE_KEY = "libraryView";

    /**
     * The constant names are what gets stored, so renaming one would orphan saved values, which
     * getExactMode then reads as uiDefault.
     */
    public static enum Mode{uiDefault, list, icon, iconNoLabel};
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	LocalizedComboBox comboBox = new LocalizedComboBox();
	LocalizedLabel label = new LocalizedLabel("prefsLibraryViewLabel");

	public LibraryViewPreference() {
		super(strings.get("Preference.LibraryView"), PreferenceGroup.ACCESSIBILITY_GROUP);
		comboBox.setToolTipText(new LocalizedString.Basic("Preference.libraryViewTip"));

		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		panel.add(label, c);
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(comboBox, c);

		// The order of these items must match the index mapping in load and getDisplayedMode.
		comboBox.addItem(new LocalizedString.Basic("LibraryViewPreference.defaultLabel"));
		comboBox.addItem(new LocalizedString.Basic("LibraryViewPreference.listLabel"));
		comboBox.addItem(new LocalizedString.Basic("LibraryViewPreference.iconLabel"));
		comboBox.addItem(new LocalizedString.Basic("LibraryViewPreference.iconNoStickerLabel"));
		
		PreferenceManager.roaming.addPropertyChangeListener(new java.beans.PropertyChangeListener(){
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				// The roaming store reports every key, so only changes to this preference's key
				// trigger a recheck.
				if(e.getPropertyName().equals(LibraryViewPreference.PREFERENCE_KEY))
					checkForChange();
			}
		});
		// the UI preference decides what the default mode resolves to
		UIPreference.addChangeListener(new com.t4l.util.BasicWeaklyReferencedChangeListener<LibraryViewPreference>(this, "checkForChange"));
		// The first call sees lastMode null and always fires the listeners; later constructions
		// fire only if the resolved mode moved.
		checkForChange();
	}
	
	/**
	 * This compares resolved modes, not stored ones. With uiDefault stored and the screen becoming
	 * small, the mode goes from icon to list and listeners fire. Storing list in place of
	 * uiDefault on a small screen resolves to list both times, so nothing fires.
	 */
	private static void checkForChange() {
		Mode currentMode = getMode();
		if(lastMode == null || !lastMode.equals(currentMode))
			fireChangeListeners();
		lastMode = currentMode;
	}
	
	/**
	 * Static and shared by all instances; it is null until the first checkForChange.
	 */
	private static Mode lastMode;

	public JPanel getPanel() {
		return panel;
	}

	protected static Vector<WeaklyReferencedChangeListener<?>> changeListeners = new Vector<WeaklyReferencedChangeListener<?>>();
	/**
	 * Add a ChangeListener that will be notified when this preference changes.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void addChangeListener(WeaklyReferencedChangeListener<?> l) {
		// Duplicates are detected with equals, so adding an equal listener twice registers it
		// once.
		if(changeListeners.contains(l)) return;
		changeListeners.add(l);
	}
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void removeChangeListener(WeaklyReferencedChangeListener<?> l) {
		changeListeners.remove(l);
	}
	/**
	 * Notify all listeners that there has been a change
	 */
	@SuppressWarnings("rawtypes")
	protected static void fireChangeListeners() {
		javax.swing.event.ChangeEvent event = new javax.swing.event.ChangeEvent(LibraryViewPreference.class);
		// An exception from one listener is printed and does not stop the others from being
		// notified.
		for(javax.swing.event.ChangeListener l : changeListeners) {
			try{
			l.stateChanged(event);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the preference as it should be interpreted.
	 * @return The mode to use for the library.
	 */
	public static Mode getMode() {
		Mode mode = getExactMode();
		return getMode(mode);
	}
	/**
	 * Translate a preference mode to an actual mode
	 * @param inputMode the mode to translate
	 * @return the actual mode to use.
	 */
	public static Mode getMode(Mode inputMode) {
		// inputMode must not be null, because equals is called on it. Every mode except uiDefault
		// is returned unchanged.
		if(inputMode.equals(Mode.uiDefault))
			inputMode = UIPreference.isSmallScreen() ? Mode.list : Mode.icon;
		return inputMode;
	}
	/**
	 * Get the exact mode the setting is currently.
	 */
	public static Mode getExactMode() {
		// A missing or unrecognised stored string falls back to uiDefault.
		String s = PreferenceManager.roaming.getString(PREFERENCE_KEY, Mode.uiDefault.toString());
		if(s.equals(Mode.icon.toString())) return Mode.icon;
		if(s.equals(Mode.iconNoLabel.toString())) return Mode.iconNoLabel;
		if(s.equals(Mode.list.toString())) return Mode.list;
		return Mode.uiDefault;
	}
	
	public void load() throws Exception {
		Mode mode = getExactMode();
		// getExactMode returns only these four modes, so exactly one branch sets the selection.
		if(mode.equals(Mode.uiDefault))
			comboBox.setSelectedIndex(0);
		else if(mode.equals(Mode.list))
			comboBox.setSelectedIndex(1);
		else if(mode.equals(Mode.icon))
			comboBox.setSelectedIndex(2);
		else if(mode.equals(Mode.iconNoLabel))
			comboBox.setSelectedIndex(3);
	}
	public boolean isDirty() {
		Mode current = getExactMode();
		Mode displayed = getDisplayedMode();
		// Exact modes are compared, so choosing list while uiDefault already resolves to list
		// still counts as a change.
		return !current.equals(displayed);
	}
	private Mode getDisplayedMode() {
		// Index 0 and an empty selection, which is -1, both map to uiDefault.
		if(comboBox.getSelectedIndex() == 1)
			return Mode.list;
		else if(comboBox.getSelectedIndex() == 2)
			return Mode.icon;
		else if(comboBox.getSelectedIndex() == 3)
			return Mode.iconNoLabel;
		else
			return Mode.uiDefault;
	}
	public boolean save() throws Exception {
		Mode m = getDisplayedMode();
		setMode(m);
		return true;
	}

	/**
	 * Set the prefered mode.
	 */
	public static void setMode(Mode m) {
		PreferenceManager.roaming.setString(PREFERENCE_KEY, m.toString());		
	}
	
	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
		name = strings.get("Preference.LibraryView");
		label.updateLocale(l);
		comboBox.updateLocale(l);
	}

}
