/*
 * Applies a locale to the whole application. The locale is chosen from the roaming preference and
 * passed to several shared helpers. Then every AWT Frame and its menu bar are walked so each
 * Localizable component can refresh, and windows are given the locale and repacked.
 */
package com.t4l.i18n;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.UIManager;

/**
 * Manages localization for the entire application
 * 
 */
public class Localization {
	public static final Locale SPANISH = new Locale("es", "");
	
	/**
	 * "default" keeps the JVM's starting locale, "en_GB" and "fr" map to built-in constants, and
	 * any other code goes through createLocale.
	 */
	public static void reset() {
		String pref = PreferenceManager.roaming.getString("locale.key", "default");
		Locale l;
		if (pref.equals("default")) {
			l = Strings.DEFAULT_JVM_LOCALE;
		} else if (pref.equals("en_GB")) {
			l = Locale.UK;
		} else if (pref.equals("fr")) {
			l = Locale.FRENCH;
		} else {
			l = createLocale(pref);
		}
		updateAll(l);
	}

	public static Locale createLocale(String s) {
		// Splits at the first underscore: "pt_BR" gives language pt and country BR, "de" gives a
		// language only, and "a_b_c" gives country "b_c".
		int i = s.indexOf('_');

		if (i != -1) {
			String country = s.substring(i + 1);
			return new Locale(s.substring(0, i), country);
		}

		return new Locale(s);
	}

	public static void updateAll(Locale l) {
		Locale.setDefault(l);
		Strings.updateLocale(l);

		// This text is read after Strings has received the new locale.
		UIManager.put("OptionPane.okButtonText", Strings.Get("okButton"));

		MessageDialog.updateLocale(l);
		SpellCheck.updateLocale(l);
		SaveablePanel.updateStaticLocale(l);
		FontAttributeSetChooser.updateStaticLocale(l);
		MiscFileDialog.updateLocale(l);

		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			update(frames[i], l);

			if (frames[i] instanceof JFrame) {
				update(((JFrame) frames[i]).getJMenuBar(), l);
			}
		}
	}

	public static void update(Component c, Locale l) {
		update(c, l, false, "");
	}

	/**
	 * Visits c and, recursively, its container children, JMenu items, popup menu elements and
	 * owned windows. childrenOnly skips only c itself, because recursive calls pass false. Null
	 * entries, such as separators that JMenu.getItem returns as null, end their branch.
	 */
	public static void update(Component c, Locale l, boolean childrenOnly, String tab) {
		if (c == null)
			return;

		tab += "   ";

		if (!childrenOnly && c instanceof Localizable) {
			((Localizable) c).updateLocale(l);
			c.invalidate();
		}

		if (c instanceof Container) {
			Container b = (Container) c;
			for (int i = 0; i < b.getComponentCount(); i++)
				update(b.getComponent(i), l, false, tab);
		}

		if (c instanceof JMenu) {
			JMenu m = (JMenu) c;
			for (int i = 0; i < m.getItemCount(); i++)
				update(m.getItem(i), l, false, tab);
		}

		if (c instanceof JPopupMenu) {
			JPopupMenu m = (JPopupMenu) c;
			MenuElement[] me = m.getSubElements();
			for (int i = 0; i < me.length; i++)
				update((Component) me[i], l, false, tab);
		}

		if (c instanceof Window) {
			Window w = (Window) c;
			// Owned windows are updated before pack so the size follows their new content; an
			// ApplicationFrame saves its size first.
			w.setLocale(l);
			Window[] t = w.getOwnedWindows();
			for (int i = 0; i < t.length; i++)
				update(t[i], l, false, tab);
			if (w instanceof ApplicationFrame)
				((ApplicationFrame) w).saveWindowSize();
			w.pack();
		}
	}
}
