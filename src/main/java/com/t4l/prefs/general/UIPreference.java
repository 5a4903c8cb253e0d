/*
 * Stores the user interface mode under one roaming preference key and turns it back into a mode,
 * falling back on screen size and a settable default when nothing is stored. Writes come from the
 * preference panel's save and from the view menu's check box items. A property listener on the
 * roaming preferences then notifies every registered change listener, which lets each menu
 * re-check the item for the current mode. The ignore-touch flag is shared static state read at
 * lookup time: while it is set, touch mode reads as standard and menus built meanwhile omit the
 * touch item.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UIPreference extends Preference {
	public static String STANDARD_MODE_LOCALIZATION_KEY = "Preferences.uiMode.viewMenu.standard";
	public static String TOUCH_MODE_LOCALIZATION_KEY = "Preferences.uiMode.viewMenu.touchScreen";
	public static String SMALL_MODE_LOCALIZATION_KEY = "Preferences.uiMode.viewMenu.smallScreen";
	
	/**
	 * Listeners notified when the stored mode changes; addChangeListener keeps out entries already
	 * present by equals.
	 */
	private static Vector<WeaklyReferencedChangeListener<?>> changeListeners = new Vector<WeaklyReferencedChangeListener<?>>();

	public enum Mode {
		smallScreen, standard, touchScreen
	}

	/**
	 * When true, a stored touch mode reads as standard in getMode and createMenu leaves out the
	 * touch item; the flag itself is not persisted.
	 */
	private static boolean ignoreTouch = false;
	private static final String PREFERENCE_KEY = "ui.mode";

	static {
		PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only changes to the mode key reach the listeners; other roaming preferences are
				// ignored.
				if (evt.getPropertyName().equals(PREFERENCE_KEY)) {
					fireChangeListeners();
				}
			}
		});
	}
	private static void fireChangeListeners() {
		for (ChangeListener l: changeListeners) {
			// Each listener runs in its own try block, so one failing listener does not stop the
			// rest; the event source is the class object, since no instance is involved.
			try {
				l.stateChanged(new ChangeEvent(UIPreference.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Used by getMode only when nothing is stored and the screen is at least 1024 by 768.
	 */
	private static Mode defaultUIMode = Mode.standard;

	/**
	 * Returns the active user interface mode. Without a stored preference,
	 * small screens use the small screen mode and others the default mode.
	 *
	 * @return the active user interface mode.
	 */
	public static Mode getMode() {
		String s = PreferenceManager.roaming.getString(PREFERENCE_KEY, null);
		if (s == null) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension d = toolkit.getScreenSize();
			// Either dimension below the threshold is enough: a 1280 by 720 screen gives small
			// screen mode.
			if (d.width < 1024 || d.height < 768) {
				return Mode.smallScreen;
			}
			s = defaultUIMode.toString();
		}
		// Any stored string other than the three mode names falls through to standard.
		if (s.equals(Mode.smallScreen.toString())) {
			return Mode.smallScreen;
		}
		// With ignoreTouch set, a stored or default touch mode gives standard, while the stored
		// value is left unchanged.
		if (s.equals(Mode.touchScreen.toString()) && !ignoreTouch) {
			return Mode.touchScreen;
		} else {
			return Mode.standard;
		}
	}

	public static boolean isSmallScreen() {
		return getMode().equals(Mode.smallScreen);
	}
	
	public static void addChangeListener(WeaklyReferencedChangeListener<?> l) {
		if (changeListeners.contains(l)){
			return;
		}
		changeListeners.add(l);
	}
	
	public static void removeChangeListener(WeaklyReferencedChangeListener<?> l) {
		changeListeners.remove(l);
	}

	public static boolean isTouchScreen() {
		return getMode().equals(Mode.touchScreen);
	}

	public static boolean setMode(Mode mode) {
		// Returns whatever the roaming store reports for the write; listeners hear of the change
		// through the static property listener, not from here.
		return PreferenceManager.roaming.setString(PREFERENCE_KEY, mode.toString());
	}

	public static void setIgnoreTouch(boolean ignoreTouch) {
		UIPreference.ignoreTouch = ignoreTouch;
	}

	/**
	 * Sets the default mode used when no preference is set, and stores it
	 * as the preference if none exists yet.
	 *
	 * @return whether the preference was written.
	 */
	public static boolean setDefaultMode(Mode mode) {
		defaultUIMode = mode;
		String existingPref = PreferenceManager.roaming.getString(PREFERENCE_KEY, null);
		// Once this writes the preference, getMode reads it back and skips the screen size check,
		// so small screen mode is no longer chosen automatically.
		if (existingPref == null) {
			return PreferenceManager.roaming.setString(PREFERENCE_KEY, mode.toString());
		}
		return false;
	}
	static Strings strings = Strings.getDefaultStrings();
	LocalizedLabel label = new LocalizedLabel("prefsUIModeLabel");
	LocalizedComboBox comboBox = new LocalizedComboBox("prefsUIModeTip");

	LocalizedString smallScreenOption = new LocalizedString.Basic("prefsUIModeSmallScreenOption");
	LocalizedString standardOption = new LocalizedString.Basic("prefsUIModeStandardOption");
	LocalizedString touchScreenOption = new LocalizedString.Basic("prefsUIModeTouchScreenOption");

	JPanel panel;

	/**
	 * Build and initialize Preference UI
	 * 
	 */
	public UIPreference() {
		// The name is fetched here and again by updatePreferenceLocale(null), which switches the
		// shared strings to the default locale.
		super(strings.get("Preference.UI"), PreferenceGroup.ACCESSIBILITY_GROUP);
		panel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		panel.add(label, c);
		c.gridx++;
		c.weightx = 1;
		panel.add(comboBox, c);;

		updatePreferenceLocale(null);

		// The item order fixes the indices that load, save and isDirty use: 0 small screen, 1
		// standard, 2 touch screen.
		comboBox.addItem(smallScreenOption);
		comboBox.addItem(standardOption);
		comboBox.addItem(touchScreenOption);

	}

	/**
	 * Return the panel used in the UI
	 */
	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void load() throws Exception {
		Mode mode = getMode();
		if (mode.equals(Mode.smallScreen)) {
			comboBox.setSelectedIndex(0);
		} else if (mode.equals(Mode.touchScreen)) {
			comboBox.setSelectedIndex(2);
		} else {
			comboBox.setSelectedIndex(1);
		}
	}

	public boolean isDirty() {
		// The selected option maps to a mode as in save and is compared with the active mode.
		int i = comboBox.getSelectedIndex();
		Mode selected = i == 0 ? Mode.smallScreen : (i == 2 ? Mode.touchScreen : Mode.standard);
		return !selected.equals(getMode());
	}

	public boolean save() throws Exception {
		Mode mode;
		// An index of -1, meaning no selection, is saved as standard, the same as index 1.
		if (comboBox.getSelectedIndex() == 0) {
			mode = Mode.smallScreen;
		} else if (comboBox.getSelectedIndex() == 2) {
			mode = Mode.touchScreen;
		} else {
			mode = Mode.standard;
		}
		// If the store fires a property change for the key, the static listener passes it on, so
		// open view menus update their check marks.
		setMode(mode);
		return true;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		// A null locale, as passed by the constructor, means the JVM default locale.
		if (l == null) {
			l = Locale.getDefault();
		}
		// strings is static, so the locale change affects every UIPreference, not just this one.
		strings.setLocale(l);
		name = strings.get("Preference.UI");
		label.updateLocale(l);
		comboBox.updateLocale(l);
	}
	
	public static JMenu createMenu() {
		// The touch item is left out while touch is ignored; the flag is read only here, so a menu
		// built earlier keeps its item.
		return new UIPreferenceMenu(!UIPreference.ignoreTouch);
	}
	
	/**
	 * View menu with one check box item per mode; clicking an item writes the mode, and the change
	 * listener keeps all three check marks in step with getMode.
	 */
	static class UIPreferenceMenu extends LocalizedMenu {
		public UIPreferenceMenu(boolean showTouchItem) {
			super("Preferences.uiMode.viewMenu");
			add(smallItem);
			add(standardItem);
			if (showTouchItem) {
				add(touchItem);
			}
			// The three listeners are identical and dispatch on the event source, so each one only
			// ever acts for its own item.
			smallItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() == smallItem) {
						setMode(Mode.smallScreen);
					} else if (e.getSource() == standardItem) {
						setMode(Mode.standard);
					} else if (e.getSource() == touchItem) {
						setMode(Mode.touchScreen);
					}
				}
			});
			standardItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() == smallItem) {
						setMode(Mode.smallScreen);
					} else if (e.getSource() == standardItem) {
						setMode(Mode.standard);
					} else if (e.getSource() == touchItem) {
						setMode(Mode.touchScreen);
					}
				}
			});
			touchItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() == smallItem) {
						setMode(Mode.smallScreen);
					} else if (e.getSource() == standardItem) {
						setMode(Mode.standard);
					} else if (e.getSource() == touchItem) {
						setMode(Mode.touchScreen);
					}
				}
			});
			// The listener invokes updateSelectedItem by name
			UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<UIPreferenceMenu>(this, "updateSelectedItem"));
			// Sets the initial check marks; the item fields are already set here because field
			// initializers run before the constructor body.
			updateSelectedItem();
		}
		private void updateSelectedItem() {
			Mode m = UIPreference.getMode();
			smallItem.setSelected(m.equals(Mode.smallScreen));
			standardItem.setSelected(m.equals(Mode.standard));
			// The touch item is updated even when it was not added to the menu.
			touchItem.setSelected(m.equals(Mode.touchScreen));
		}
		private static final long serialVersionUID = 1L;
		LocalizedCheckBoxMenuItem smallItem = new LocalizedCheckBoxMenuItem(SMALL_MODE_LOCALIZATION_KEY);
		LocalizedCheckBoxMenuItem standardItem = new LocalizedCheckBoxMenuItem(STANDARD_MODE_LOCALIZATION_KEY);
		LocalizedCheckBoxMenuItem touchItem = new LocalizedCheckBoxMenuItem(TOUCH_MODE_LOCALIZATION_KEY);
	}
}
