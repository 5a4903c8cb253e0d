package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JSeparator;

/**
 * Track locale for internationalization and dynamically update labels and
 * shortcuts.
 */
public class LocalizedMenu extends JMenu implements Localizable {

	/**
	 * Platform menu shortcut modifier, read once when the class loads.
	 */
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	String key;

	Action action;

	boolean tearoff = false;

	public LocalizedMenu(Action a, String key) {
		super(a);
		this.action = a;
		this.key = key;
		// The default bundle's locale is set again and the label, shortcut and tip are re-resolved
		// through LocalizedMenuItem's shared routine.
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedMenu(String key) {
		super(Strings.getDefaultStrings().get(key));
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedMenu(String text, boolean tearoff, String key) {
		super(text, tearoff);
		this.key = key;
		this.tearoff = tearoff;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the string key of this menu. Can be used by subclasses to lazily
	 * initialize the key to be used during <code>updateLocale</code>.
	 * Normally, this is passed in through constructors.
	 * 
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public void updateLocale(Locale l) {		
		if (key == null)
			return;

		Strings.getDefaultStrings().setLocale(l);

		// A null suffix is passed, so a menu never gets the item-style suffix; accelerators are
		// skipped for JMenu inside updateMenuShortcut.
		LocalizedMenuItem.updateMenuItem(this, key, null);
	}

	/**
	 * Builds a new menu and clones child items recursively instead of relying on Object.clone;
	 * unsupported child types are reported and left out.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		LocalizedMenu clone;

		if (action != null) {
			clone = new LocalizedMenu(action, key);
		} else {
			clone = new LocalizedMenu(getText(), tearoff, key);
		}

		int c = getMenuComponentCount();

		for (int i = 0; i < c; i++) {
			Component comp = getMenuComponent(i);

			if (comp instanceof LocalizedMenu) {
				LocalizedMenu m = (LocalizedMenu) comp;
				clone.add((LocalizedMenu) m.clone());
			} else if (comp instanceof LocalizedMenuItem) {
				LocalizedMenuItem m = (LocalizedMenuItem) comp;
				clone.add((LocalizedMenuItem) m.clone());
			} else if (comp instanceof LocalizedCheckBoxMenuItem) {
				LocalizedCheckBoxMenuItem m = (LocalizedCheckBoxMenuItem) comp;
				clone.add((LocalizedCheckBoxMenuItem) m.clone());
			} else if (comp instanceof JSeparator) {
				JSeparator s = (JSeparator) comp;

				// Separators hold no state beyond orientation, so a fresh one is made.
				clone.add(new JSeparator(s.getOrientation()));
			} else {
				System.err.println("Unable to clone type: " + comp);
			}
		}

		return clone;
	}
}
