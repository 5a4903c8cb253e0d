/*
 * Shows one checkbox for each of a fixed set of media libraries and stores whether each is ticked
 * as a roaming boolean preference. The constructor fills a TreeSet that keeps the boxes sorted by
 * their label, then lays them out in columns. load and save walk that set in the same order. Each
 * box's storage key is derived from its library key through NovelLibraryPanel.getNovelKey.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.novel.NovelLibraryPanel;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ApplicationFilechooserPreference extends Preference {
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	ApplicationFrame frame;

	/**
	 * Sorted by LibraryCheckBox.compareTo, which compares label text. Two boxes with identical
	 * labels count as equal, so the TreeSet keeps only the first one added.
	 */
	TreeSet librarySet = new TreeSet();

	class LibraryCheckBox extends JCheckBox implements Comparable {
		String key;

		public LibraryCheckBox(String key) {
			super(getLocalizedName(key));
			this.key = key;

			this.setToolTipText(getLocalizedTooltip(key));

		}

		public String getKey() {
			return key;
		}

		/**
		 * Orders boxes by their visible, localized text rather than by key. The order is fixed
		 * when a box is inserted, so a later locale change does not re-sort the set.
		 */
		public int compareTo(Object obj) {
			String s1 = this.getText();
			String s2 = ((LibraryCheckBox) obj).getText();

			return s1.compareTo(s2);
		}

	}

	/**
	 * Any key not listed here becomes its own label, so an unknown library still gets a readable
	 * checkbox.
	 */
	public String getLocalizedName(String key) {
		if (key.equals("library.animations"))
			return strings
					.get("prefsAnimLabel");
		else if (key.equals("library.photo"))
			return strings.get("prefsPhotosLabel");
		else if (key.equals("library.tutorials"))
			return strings
					.get("prefsTutorialLabel");
		else if (key.equals("library.backgrounds"))
			return strings
					.get("prefsBackgroundLabel");
		else if (key.equals("library.dvcamera"))
			return strings
					.get("prefsDVCameraLabel");
		else if (key.equals("library.templates"))
			return strings
					.get("prefsTemplatesLabel");
		else if (key.equals("library.activities"))
			return strings.get("prefsActivitiesLabel");
		else
			return key;
	}

	public String getLocalizedTooltip(String key) {
		return strings.get(
				"prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}

	boolean showOnlineResources = false;

	public ApplicationFilechooserPreference(ApplicationFrame frame) {
		super(strings.get("Preference.ApplicationMedia"), PreferenceGroup.FILECHOOSER_GROUP);
		this.frame = frame;

		panel = new JPanel(new GridBagLayout());

		String list[] = frame.getMediaLibraryKeys();

		this.librarySet.add(new LibraryCheckBox("library.backgrounds"));

		// The DV camera box exists only while QTMiddleMan.isQTJavaWorking() is true. When it is
		// false, load and save never touch that library's preference.
		if (QTMiddleMan.isQTJavaWorking())
			librarySet.add(new LibraryCheckBox("library.dvcamera"));
		librarySet.add(new LibraryCheckBox("library.photo"));

		librarySet.add(new LibraryCheckBox("library.activities"));

		GridBagConstraints c = new GridBagConstraints();

		// This is the row index at which a column wraps, so each column holds colSize+1 boxes.
		// With 4 boxes, colSize is (int)1.32 = 1, giving two columns of two. With 3 boxes, colSize
		// is 0, so every box gets its own column.
		int colSize = (int) (librarySet.size() * .33);
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3, 6);

		Iterator iter = librarySet.iterator();
		int ctr = 0;
		while (iter.hasNext()) {
			LibraryCheckBox b = (LibraryCheckBox) iter.next();
			panel.add(b, c);
			if (ctr++ == colSize) {
				c.gridx++;
				c.gridy = 0;
				ctr = 0;
			} else
				c.gridy++;
		}

		// This empty panel sits one column past the last checkbox column with weight 1 in both
		// directions. It soaks up the spare space so the checkboxes stay packed toward the
		// top-left.
		c.gridx++;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;

		panel.add(new JPanel(), c);
	}

	public void load() throws Exception {
		Iterator iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = (LibraryCheckBox) iter.next();
			// A library with no stored value is treated as ticked.
			b.setSelected(PreferenceManager.roaming
					.getBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), true));
		}
	}

	public boolean save() throws Exception {
		Iterator iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = (LibraryCheckBox) iter.next();
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), b
					.isSelected());
		}

		return true;
	}

	/**
	 * Returns false no matter how the checkboxes have been changed.
	 */
	public boolean isDirty() {
		return false;
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Only the shared Strings locale changes here; the existing checkbox labels and tooltips are
	 * not re-read.
	 */
	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
	}

}
