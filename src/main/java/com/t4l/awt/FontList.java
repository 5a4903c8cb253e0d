/*
 * Keeps an ordered list of font names under a localization key and forwards every change of its
 * ObservableList to registered change listeners. The static lists are built in declaration order,
 * and nonWebsafeFontList needs basicFontList and websafeFontList already set, so reordering them
 * breaks initialization. RecentFontList adds persistence: it loads its names from roaming
 * preferences, then saves them back whenever the list changes.
 */
package com.t4l.awt;

import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.ObservableList;
import com.t4l.util.WeaklyReferencedChangeListener;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A named list of font names. Registered change listeners are notified
 * whenever the list changes.
 * 
 * The method subtract returns a new list containing the fonts of this list
 * that are not in another list; neither operand is modified.
 * 
 */

public class FontList {

	public static final RecentFontList recentFontList = new RecentFontList(
			"fontList.recentFonts");

	public static final FontList basicFontList = new FontList(
			"fontList.allFonts", FontUtilities.getAllFonts());

	public static final FontList websafeFontList = new FontList(
			"fontList.websafeFonts", WebSafeFont.getWebSafeFontList());

	public static final FontList nonWebsafeFontList = basicFontList.subtract(
			"fontList.nonWebsafeFonts", websafeFontList);

	/**
	 * The most recently used fonts, newest first, stored in the roaming
	 * preferences.
	 */
	public static class RecentFontList extends FontList {

		/**
		 * Loading runs before the saving listener is registered, so filling the list from
		 * preferences does not write it straight back.
		 */
		public RecentFontList(String nameKey) {
			super(nameKey);
			loadFromPreferences();
			addChangeListener(new BasicWeaklyReferencedChangeListener<FontList>(
					this, "saveToPreferences"));
		}

		/**
		 * Writes the name key plus .item1 through .itemN, then null under .itemN+1.
		 * loadFromPreferences stops at the first null, so it ignores entries left over from a
		 * longer earlier list.
		 */
		protected void saveToPreferences() {
			String[] fonts = getFonts();
			for (int i = 0; i < fonts.length; i++)
				PreferenceManager.roaming.setString(
						getName().getKey() + ".item" + (i + 1), fonts[i]);
			PreferenceManager.roaming.setString(
					getName().getKey() + ".item" + (fonts.length + 1), null);
		}

		protected void loadFromPreferences() {
			int ctr = 1;
			Vector list = new Vector();
			String s = PreferenceManager.roaming.getString(getName().getKey()
					+ ".item" + ctr, null);
			while (s != null) {
				list.add(s);
				ctr++;
				s = PreferenceManager.roaming.getString(getName().getKey()
						+ ".item" + ctr, null);
			}
			replaceAll((String[]) list.toArray(new String[list.size()]));
		}

		/**
		 * Moves a font already in the list to the front; for example, adding C to [A, B, C] gives
		 * [C, A, B]. A new font is prepended while fewer than five are held; otherwise the others
		 * shift down and the last one is dropped.
		 */
		public void add(String font) {
			if (font == null)
				throw new NullPointerException();
			String[] fonts = getFonts();
			for (int i = 0; i < fonts.length; i++) {
				if (fonts[i].equals(font)) {
					for (; i > 0; i--) {
						fonts[i] = fonts[i - 1];
					}
					fonts[0] = font;
					replaceAll(fonts);
					return;
				}
			}

			if (fonts.length < 5) {
				String[] newList = new String[fonts.length + 1];
				newList[0] = font;
				System.arraycopy(fonts, 0, newList, 1, fonts.length);
				replaceAll(newList);
				return;
			} else {
				for (int i = fonts.length - 1; i > 0; i--) {
					fonts[i] = fonts[i - 1];
				}
				fonts[0] = font;
				replaceAll(fonts);
				return;
			}
		}

	}

	/**
	 * All reads and writes go through this list; its listener turns each data event into one
	 * fireChangeListeners call.
	 */
	final ObservableList<String> fonts = new ObservableList<String>();

	final String nameKey;
	
	final Vector<WeaklyReferencedChangeListener<?>> changeListeners = new Vector<WeaklyReferencedChangeListener<?>>();
	
	public FontList(String nameKey) {
		this.nameKey = nameKey;
		fonts.addSynchronizedListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				fireChangeListeners();
			}

			public void intervalAdded(ListDataEvent e) {
				fireChangeListeners();
			}

			public void intervalRemoved(ListDataEvent e) {
				fireChangeListeners();
			}
		}, false);
	}

	public FontList(String nameKey, String[] fonts) {
		this(nameKey);
		add(fonts);
	}

	/**
	 * Only the new list is modified; for example, [Arial, Foo, Verdana] minus [Arial, Verdana]
	 * yields [Foo].
	 */
	public FontList subtract(String name, FontList operand) {
		FontList newList = new FontList(name);
		newList.fonts.addAll(fonts);
		newList.fonts.removeAll(operand.fonts);
		return newList;
	}

	/**
	 * Duplicates, judged by equals, are ignored, so a listener is notified at most once per
	 * change.
	 */
	public void addChangeListener(WeaklyReferencedChangeListener<?> changeListener) {
		if(changeListeners.contains(changeListener))return;
		changeListeners.add(changeListener);
	}
	
	public void removeChangeListener(WeaklyReferencedChangeListener<?> changeListener) {
		changeListeners.remove(changeListener);
	}
	
	protected void fireChangeListeners() {
		// Each listener gets its own ChangeEvent with this list as source. Exceptions are caught
		// and dropped, so one failing listener does not stop the rest.
		for(int i=0;i<changeListeners.size();i++) {
			try {
				ChangeListener listener = changeListeners.get(i);
				listener.stateChanged(new ChangeEvent(this));
			} catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Every entry is checked first, so a null anywhere throws before any font is added.
	 */
	protected void add(String[] fonts) {
		for (int i = 0; i < fonts.length; i++)
			if (fonts[i] == null)
				throw new NullPointerException();
		for (int i = 0; i < fonts.length; i++)
			add(fonts[i]);
	}

	protected void add(String font) {
		this.fonts.add(font);
	}

	/**
	 * Nulls are rejected before setAll, so an array containing null leaves the list unchanged.
	 */
	protected void replaceAll(String[] newFonts) {
		Vector list = new Vector();
		for (int i = 0; i < newFonts.length; i++) {
			if (newFonts[i] == null)
				throw new NullPointerException();
			list.add(newFonts[i]);
		}
		fonts.setAll(list);
	}

	protected void clear() {
		fonts.clear();
	}

	public int getFontCount() {
		return fonts.size();
	}

	public String toString() {
		String className = getClass().getName();
		className = className.substring(className.lastIndexOf('.') + 1);
		return className + "[ name=\"" + getName().getKey() + "\" list="
				+ toString(getFonts()) + "]";
	}

	/**
	 * Quotes each entry and prints null entries bare, as in [ "Arial", null ]; an empty array
	 * gives "[  ]".
	 */
	protected String toString(Object[] array) {
		StringBuffer sb = new StringBuffer();
		sb.append("[ ");
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null)
				sb.append("null");
			else
				sb.append("\"" + array[i] + "\"");
			if (i != array.length - 1)
				sb.append(", ");
		}
			
		sb.append(" ]");

		return sb.toString();
	}

	public String[] getFonts() {
		return fonts.toArray(new String[fonts.size()]);
	}

	/**
	 * Builds a new LocalizedString.Basic from nameKey on each call.
	 */
	public LocalizedString.Basic getName() {
		return new LocalizedString.Basic(nameKey);
	}

}
