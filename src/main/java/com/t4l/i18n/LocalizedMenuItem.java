package com.t4l.i18n;

import com.t4l.OSTricks;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;

import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;

/**
 * A MenuItem that knows what to display based on a resource bundle.  All the plumbing for menu items is automatically handled.
 * This also handles mnemonics.
 */
public class LocalizedMenuItem extends JMenuItem implements Localizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name first, then shortcut, then tip: the mnemonic fallback reads the text that
	 * updateMenuName has just set.
	 */
	public static void updateMenuItem(JMenuItem item, String key, String suffix) {
		updateMenuName(item, key, suffix);
		updateMenuShortcut(item, key);
		updateMenuTooltip(item, key);
	}

	public static void updateMenuTooltip(JMenuItem item, String key) {
		// Only items that already carry a non-empty tip are refreshed; an item with no tip never
		// gets one here.
		if (item.getToolTipText() != null && item.getToolTipText().length() > 0) {
			String tipKey = key + "Tip";
			String toolTipText = Strings.getDefaultStrings().get(tipKey);

			if (toolTipText != null && toolTipText.length() > 0 && !toolTipText.equals(tipKey))
				item.setToolTipText(toolTipText);
		}
	}

	public static void updateMenuShortcut(JMenuItem item, String key) {
		// if an ignore accelerator, then don't even try to set it
		if (item instanceof LocalizedMenuItem) {
			LocalizedMenuItem menuItem = (LocalizedMenuItem) item;
			if (menuItem.ignoreAccelerator) {
				item.setAccelerator(null);
				return;
			}
		}

		// The "<key>Shortcut" value is a key char, optionally preceded by '*' and followed by
		// SHIFT or ALT, e.g. "*S" or "ZSHIFT".
		String shortcutString = Strings.getDefaultStrings().get(key + "Shortcut");

		if (shortcutString != null && !StringUtils.isEmpty(shortcutString)) {
			shortcutString = shortcutString.toUpperCase();
			if (shortcutString.charAt(0) == '*') {
				shortcutString = shortcutString.substring(1);
			}

			char shortcutKey = shortcutString.charAt(0);

			// Set default keystroke without modifiers
			KeyStroke ks = KeyStroke.getKeyStroke(shortcutKey + "");

			if (OSTricks.usingWindows || OSTricks.usingLinux) {
				if (ks != null) {
					int i = ks.getKeyCode();
					item.setMnemonic(i);
				}
			}

			int extraMask = 0;

			// Any text after the first character must end in SHIFT or ALT, or name one of the
			// special keys handled below, or a RuntimeException is thrown.
			if (shortcutString.length() > 1) {

				if (shortcutString.endsWith("SHIFT")) {
					extraMask = KeyEvent.SHIFT_MASK;
				}
				// When both could match, ALT overrides SHIFT; only one extra modifier is
				// supported.
				if (shortcutString.endsWith("ALT")) {
					extraMask = KeyEvent.ALT_MASK;
				}

				if (extraMask == 0 && !shortcutString.startsWith("DELETE") && !shortcutString.startsWith("VK_PLUS")
						&& !shortcutString.startsWith("VK_MINUS") && !shortcutString.startsWith("VK_DELETE")) {
					throw new RuntimeException("unrecognized modifiers: " + shortcutString);
				}
			}

			// Don't try to set accelerator for menu
			if (!(item instanceof JMenu)) {
				// Modifiers are added, so extraMask must not repeat a bit already in the platform
				// mask.
				int shortcutKeyMask = ActionList.shortcutKeyMask + extraMask;
				KeyStroke keyStroke;

				if (shortcutString.startsWith("DELETE")) {
					keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, shortcutKeyMask);
				} else if (shortcutString.startsWith("VK_PLUS")) {
					keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, shortcutKeyMask);
				} else if (shortcutString.startsWith("VK_MINUS")) {
					keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, shortcutKeyMask);
				} else if (shortcutString.startsWith("VK_DELETE")) {
					keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, shortcutKeyMask);
				}

				else {
					keyStroke = KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask);
				}

				item.setAccelerator(keyStroke);
			}
		}
		// Mnemonics are only set on Windows and Linux
		if (OSTricks.usingWindows || OSTricks.usingLinux) {
			// An explicit "<key>Mnemonic" entry overrides both the shortcut-derived mnemonic and
			// the first letter of the text.
			String mnemonic = Strings.getDefaultStrings().get(key + "Mnemonic");

			KeyStroke ks = null;
			if (mnemonic != null) {
				ks = KeyStroke.getKeyStroke(mnemonic);
			} else if (item.getText() != null && !"".equals(item.getText())) {
				ks = KeyStroke.getKeyStroke(item.getText().substring(0, 1));
			}

			if (ks != null) {
				int i = ks.getKeyCode();
				item.setMnemonic(i);
			}
		}

	}

	/**
	 * A Menu can set a specific name by defining a "key"Menu variable in string
	 * bundle; otherwise the regular name is used.
	 * 
	 * @param key
	 */
	public static void updateMenuName(JMenuItem item, String key, String suffix) {

		String nameString = Strings.getDefaultStrings().get(key + "Menu");

		if (nameString == null) {
			nameString = Strings.getDefaultStrings().get(key);
		}

		if (nameString != null) {
			if (suffix != null) {
				item.setText(nameString + suffix);
			} else {
				item.setText(nameString);
			}
			item.setName(nameString);
		} else {
			if (suffix != null) {
				item.setText(key + suffix);
			} else {
				item.setText(key);
			}
			item.setName(key);
		}

		Action action = item.getAction();
		if (action != null) {
			// Items whose action has opensDialog set to true get the bundle's openDialogSuffix
			// appended once; the endsWith check stops repeated updates from adding it again.
			if (action.getValue("opensDialog") != null) {
				if ((Boolean) action.getValue("opensDialog")) {
					String s = item.getText();
					String openDialogSuffix = Strings.getDefaultStrings().get("openDialogSuffix");
					if (!s.endsWith(openDialogSuffix)) {
						s = s + openDialogSuffix;
						item.setText(s);
					}
				}
			}
		}
	}

	/**
	 * The locale last applied; updateLocale uses it to skip lookups when the locale has not
	 * changed.
	 */
	Locale myLocale = null;

	String key;

	String suffix = "";

	private boolean ignoreAccelerator = false;

	public LocalizedMenuItem(Action action, String key) {
		super(action);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedMenuItem(Icon icon, String key) {
		super(Strings.getDefaultStrings().get(key), icon);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedMenuItem(String key) {
		this((Action) null, key);
	}

	public LocalizedMenuItem(String key, String suffix) {
		super(Strings.getDefaultStrings().get(key));
		this.key = key;
		this.suffix = suffix;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedMenuItem(String text, int mnemonic, String key) {
		super(text, mnemonic);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	/**
	 * This sets a flag so we do not try to set the accelerators automatically
	 * upon the locale being set. The flag is useful if the accelerator is going
	 * to be set later programatically manually later.
	 * 
	 * @param ignoreAccelerator
	 */
	public void setIgnoreAccelerator(boolean ignoreAccelerator) {
		this.ignoreAccelerator = ignoreAccelerator;
		// clear the accelerator
		setAccelerator(null);
	}

	/**
	 * Get the strings path for this menu item lookup
	 * 
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Set the strings path for this menu item lookup
	 * 
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
		updateMenuItem(this, key, suffix);
	}

	/**
	 * Appends a suffix to the menu item, useful for this on the end of elements
	 * that open up dialogs
	 * 
	 * @param suffix
	 *            the suffix to set
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
		updateMenuItem(this, key, suffix);
	}

	/**
	 * @return the suffix
	 */
	public String getSuffix() {
		return suffix;
	}

	@Override
	public Locale getLocale() {
		return myLocale;
	}

	/**
	 * A null locale means the JVM default; a null key or an unchanged locale does nothing.
	 */
	public void updateLocale(Locale l) {

		// No need to update if locale not changed. Saves lookups
		if (l == null)
			l = Locale.getDefault();

		if (key == null || l.equals(myLocale)) {
			return;
		}

		Strings.getDefaultStrings().setLocale(l);

		// The bundle's own locale is stored, which may differ from the requested one.
		myLocale = Strings.getDefaultStrings().getLocale();

		updateMenuItem(this, key, suffix);
	}

	/**
	 * Only the action or key, the icon and the mnemonic are copied; the suffix and the
	 * ignoreAccelerator flag are not.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Action action = getAction();
		LocalizedMenuItem clone;

		if (action != null) {
			clone = new LocalizedMenuItem(action, key);
		} else {
			clone = new LocalizedMenuItem(key);
		}

		if (getIcon() != null) {
			clone.setIcon(getIcon());
		}

		// JMenuItem.getMnemonic returns 0 when none is set, so this test is true in that case too.
		if (getMnemonic() != -1) {
			clone.setMnemonic(getMnemonic());
		}

		return clone;
	}

}
