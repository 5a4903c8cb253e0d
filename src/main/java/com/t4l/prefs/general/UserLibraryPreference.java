/*
 * Builds the media-library section of the preferences: a grid of checkboxes for built-in media
 * sources and an editable list of folders the user picks. The constructor keeps only the sources
 * available on this machine and lays out the panel. load fills the checkboxes and the folder list
 * from the roaming preferences, and save writes them back. The folder list is held twice:
 * libraryList's model holds absolute paths for display, while libraryVector holds the bookmark
 * strings that get persisted. The add and delete buttons edit both and mark the preference dirty.
 */
package com.t4l.prefs.general;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.BetterFile;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserLibraryPreference extends Preference {

	private static Strings strings = Strings.getDefaultStrings();
	private LocalizedLabel addLibraryLabel = new LocalizedLabel(strings, "prefsAddLibrariesLabel");
	private LocalizedButton addLibraryButton = new LocalizedButton(strings, "prefsAdd");
	private LocalizedButton deleteLibraryButton = new LocalizedButton(strings, "prefsDelete");
	/**
	 * Holds absolute paths; each entry is added together with its bookmark string in
	 * libraryVector.
	 */
	private JList<String> libraryList = new JList<String>(new DefaultListModel<String>());
	/**
	 * Bookmark strings that save persists, one per folder in the list.
	 */
	private Vector<String> libraryVector = new Vector<String>();
	private JPanel panel;
	private ApplicationFrame<?> frame;

	/**
	 * Returns the display text for a library key. Folder keys use the folder's own name, replaced
	 * by MiscIO's localized name when one exists. A folder key whose folder is unset or missing,
	 * and any unknown key, falls through to return the key itself; for example, "library.mymusic"
	 * with no music folder returns "library.mymusic".
	 */
	public String getLocalizedName(String key) {
		if (key.equals("library.itunes")) {
			return "iTunes";
		} else if (key.equals("library.iphoto")) {
			return "iPhoto";
		} else if (key.equals("library.mydocuments") && SystemConfiguration.mydocuments != null) {
			File f = new BetterFile(
			    SystemConfiguration.mydocuments);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) {
					name = localized;
				}
				return name;
			}
		} else if (key.equals("library.mypictures") && SystemConfiguration.mypictures != null) {
			File f = new BetterFile(
			    SystemConfiguration.mypictures);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) {
					name = localized;
				}
				return name;
			}
		} else if (key.equals("library.mymusic") && SystemConfiguration.mymusic != null) {
			File f = new BetterFile(
			    SystemConfiguration.mymusic);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) {
					name = localized;
				}
				return name;
			}
		} else if (key.equals("library.myvideos") && SystemConfiguration.myvideos != null) {
			File f = new BetterFile(
			    SystemConfiguration.myvideos);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) {
					name = localized;
				}
				return name;
			}
		} else if (key.equals("library.camera")) {
			return strings.get("prefsCameraLabel");
		}
		return key;
	}

	/**
	 * Fills the prefsLibraryObjectLabelTooltip string with the same display name the checkbox
	 * shows.
	 */
	public String getLocalizedTooltip(String key) {
		return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}

	@SuppressWarnings("unchecked")
	public UserLibraryPreference(ApplicationFrame<?> frame) {
		super(strings.get("Preference.UserMedia"), PreferenceGroup.LIBRARY_GROUP);
		this.frame = frame;
		panel = new JPanel(new GridBagLayout());
		String[] list = frame.getMediaLibraryKeys();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				// Only sources that exist here become checkboxes: iPhoto and iTunes when
				// installed, and the standard folders when set and present on disk. Documents and
				// camera are offered only outside the sandbox.
				if ((list[i].equals("library.iphoto") && IPhotoUtilities.isIPhotoAvailable())
				    || (list[i].equals("library.itunes") && ITunesUtilities.isITunesAvailable())
				    || (list[i].equals("library.mydocuments") && !Sandbox.isActive() && SystemConfiguration.mydocuments != null
				        && new BetterFile(SystemConfiguration.mydocuments).exists())
				    || (list[i].equals("library.mypictures") && SystemConfiguration.mypictures != null && new BetterFile(
				        SystemConfiguration.mypictures).exists())
				    || (list[i].equals("library.mymusic") && SystemConfiguration.mymusic != null && new BetterFile(
				        SystemConfiguration.mymusic).exists())
				    || (list[i].equals("library.myvideos") && SystemConfiguration.myvideos != null && new BetterFile(
				        SystemConfiguration.myvideos).exists())
				    || (list[i].equals("library.camera") && !Sandbox.isActive())) {
					LibraryCheckBox lcb = new LibraryCheckBox(list[i]);
					// librarySet orders boxes by their text, so two keys with the same display
					// name compare equal and only the first is kept.
					librarySet.add(lcb);
				}
			}
		}

		libraryList.setValueIsAdjusting(true);
		libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		LibraryFileRenderer myListCellRenderer = new LibraryFileRenderer();
		libraryList.setCellRenderer(myListCellRenderer);
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));

		addLibraryButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancelling the folder dialog throws UserCancelledException, which ends the
				// handler before anything is added or marked dirty.
				File file = MiscFileDialog.openFolderDialog(null, addLibraryButton, null);
				if (file == null) {
					throw new UserCancelledException();
				}
				// The bookmark string is what gets saved, while the list shows the plain path;
				// both are appended so the two views stay in step.
				String bookmarkString = SecurityScopedBookmark.getBookmarkString(file.getAbsolutePath());
				libraryVector.add(bookmarkString);
				DefaultListModel<String> model = (DefaultListModel<String>) libraryList.getModel();
				model.addElement(file.getAbsolutePath());
				// Bring the preferences window back to the front after the folder dialog closes
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						Window w = SwingUtilities.getWindowAncestor(addLibraryButton);
						if (w != null) {
							w.toFront();
						}
					}
				});
				isDirty = true;
			}
		});

		deleteLibraryButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The vector entry is found by rebuilding the bookmark string from the displayed
				// path, so removal depends on getBookmarkString giving an equal string for the
				// same path.
				String filePath = libraryList.getSelectedValue();
				String fileBookmark = SecurityScopedBookmark.getBookmarkString(filePath);
				libraryVector.remove(fileBookmark);
				DefaultListModel<String> model = (DefaultListModel<String>) libraryList.getModel();
				model.removeElement(filePath);
				if (Sandbox.isActive()) {
					SecurityScopedBookmark.releaseBookmarkForFile(filePath);
				}
				isDirty = true;
			}
		});

		libraryList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Delete is enabled only while a row is selected; load starts it disabled.
				deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);
			}
		});
		libraryList.setVisibleRowCount(5);
		JScrollPane scrollingList = new JScrollPane(libraryList);
		scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// A tiny preferred width keeps long paths from widening the panel, so the list's actual
		// width comes from the GridBag fill and weight set below.
		scrollingList.setPreferredSize(new Dimension(5, scrollingList.getPreferredSize().height));

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3, 6);
		int setSize = librarySet.size();
		Iterator<LibraryCheckBox> iter = librarySet.iterator();
		int countInColumn = 0;
		// row starts at 1 and grows with each box that does not end a column, counting across all
		// columns, so row + 1 always lies below the tallest column.
		int row = 1;
		while (iter.hasNext()) {
			LibraryCheckBox b = iter.next();
			panel.add(b, c);
			// Boxes fill columns top to bottom, and a column ends at box number (int)(size * 0.33)
			// + 1. With 7 boxes the limit is (int)2.31 = 2, so the third and sixth boxes end
			// columns, giving columns of 3, 3 and 1.
			if (countInColumn++ == (int) (setSize * .33)) {
				c.gridx++;
				c.gridy = 0;
				countInColumn = 0;
			} else {
				c.gridy++;
				row++;
			}
		}
		c.gridy = row + 1;
		c.gridx = 0;
		// A width of 3 lets the label, list and buttons span the checkbox columns.
		c.gridwidth = 3;
		c.insets = new Insets(3, 3, 3, 3);
		panel.add(addLibraryLabel, c);
		c.insets = new Insets(3, 6, 3, 6);
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		panel.add(scrollingList, c);
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		// One row with 0 columns lets GridLayout give the two buttons equal widths side by side.
		JPanel cpanel = new JPanel(new GridLayout(1, 0, 3, 3));
		cpanel.add(deleteLibraryButton);
		cpanel.add(addLibraryButton);
		panel.add(cpanel, c);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void load() throws Exception {
		Iterator<LibraryCheckBox> iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = iter.next();
			// A key that was never saved takes the frame's default state for that key.
			b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState(b.getKey())));
		}

		deleteLibraryButton.setEnabled(false);
		// Both folder views are cleared first, so a repeated load does not duplicate entries.
		libraryVector.clear();
		DefaultListModel<String> model = (DefaultListModel<String>) libraryList.getModel();
		model.removeAllElements();
		Properties props = PreferenceManager.roaming.getFamily("library.directories");
		Enumeration<Object> e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			// Each stored value is a bookmark string; resolving it yields a path, and values that
			// do not resolve are left out of the list.
			String bookmarkString = SecurityScopedBookmark.resolveBookmarkString(value);
			if (bookmarkString != null) {
				File libraryFile = new BetterFile(
				    bookmarkString);
				String path = libraryFile.getAbsolutePath();
				if (!libraryVector.contains(path)) {
					libraryVector.add(value);
					model.addElement(path);
				}
			}
		}
	}

	/**
	 * Writes each checkbox state under its key, then replaces the whole library.directories
	 * family. Each bookmark string serves as both the key suffix and the value, e.g. bookmark B is
	 * stored as library.directories.B = B. Always returns true.
	 */
	public boolean save() throws Exception {
		Iterator<LibraryCheckBox> iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = iter.next();
			PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
		}
		PreferenceManager.roaming.deleteFamily("library.directories");
		Enumeration<String> elements = libraryVector.elements();
		while (elements.hasMoreElements()) {
			String key = elements.nextElement();
			PreferenceManager.roaming.setString("library.directories." + key, key);
		}
		return true;
	}

	/**
	 * Set by the add and delete buttons.
	 */
	private boolean isDirty = false;

	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Ordered by checkbox text through LibraryCheckBox.compareTo. Like every instance field
	 * initializer, it runs before the constructor body, so it exists when the constructor fills
	 * it.
	 */
	private TreeSet<LibraryCheckBox> librarySet = new TreeSet<LibraryCheckBox>();

	class LibraryCheckBox extends JCheckBox implements Comparable<LibraryCheckBox> {

		String key;

		public LibraryCheckBox(String key) {
			// The text comes from getLocalizedName and is also the sort key used by compareTo.
			super(getLocalizedName(key));
			this.key = key;
			setToolTipText(getLocalizedTooltip(key));
		}

		public String getKey() {
			return key;
		}

		public int compareTo(LibraryCheckBox obj) {
			String s1 = getText();
			String s2 = obj.getText();
			return s1.compareTo(s2);
		}
	}

	class LibraryFileRenderer extends DefaultListCellRenderer {
		Font defaultFont = null;
		Font italicFont = null;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
		    boolean cellHasFocus) {
			String path = (String) value;
			// Shows only the last path segment. With / as separator, /Users/a/Music gives Music,
			// and /Users/a/Music/ gives /Users/a/Music. For the root /, both cuts are empty, so
			// the full path is shown.
			int separatorIndex = path.lastIndexOf(File.separator);
			String displayName = path.substring(separatorIndex + 1);
			if (displayName.isEmpty()) {
				displayName = path.substring(0, separatorIndex);
			}
			if (displayName.isEmpty()) {
				displayName = path;
			}
			// Folders that no longer exist get the missing-resource suffix and an italic font.
			File file = new BetterFile(value.toString());
			if (!file.exists()) {
				displayName += " " + strings.get("prefsMissingLibraryResource");
			}
			JLabel label = (JLabel) super.getListCellRendererComponent(list, displayName, index, isSelected, cellHasFocus);
			// The plain font is taken from the first rendered label and the italic one is derived
			// from it once; both are reused for later cells.
			if (defaultFont == null) {
				defaultFont = label.getFont();
				italicFont = defaultFont.deriveFont(Font.ITALIC);
			}
			if (!file.exists()) {
				label.setFont(italicFont);
			} else {
				label.setFont(defaultFont);
			}
			return label;
		}

	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		// strings is static, so this switches the locale for every instance; here only the label
		// and the two buttons are relabelled.
		strings.setLocale(l);
		addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
		addLibraryButton.setText(strings.get("prefsAdd"));
		deleteLibraryButton.setText(strings.get("prefsDelete"));
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
	}
}
