/*
 * Builds a checkbox panel from the media library keys reported by the frame, and saves each
 * checkbox state as a roaming boolean under the library key itself. Some keys are skipped. The DV
 * camera and Pics4Learning boxes are added only when their runtime checks pass. Boxes are sorted
 * by label and laid out in columns, with a full-width warning label after them. Each load starts a
 * background thread that polls the media server and Pics4Learning status. Depending on the result,
 * that thread shows or hides the warning labels and enables or disables the Pics4Learning box.
 * Meanwhile load reads the stored states, falling back to the frame's per-library defaults.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.mac.jni.QTCapture;
import com.t4l.net.Server;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ApplicationLibraryPreference extends Preference {
	private static Strings strings = Strings.getDefaultStrings();

	private JPanel panel;

	private ApplicationFrame<?> frame;

	/**
	 * Ordered by label text through compareTo, not by key, so lookups by key go through
	 * getCheckBoxForKey.
	 */
	private TreeSet<LibraryCheckBox> librarySet = new TreeSet<LibraryCheckBox>();

	/**
	 * Shared status line placed after the checkbox columns. It stays hidden until
	 * checkOnlineContent finds a server it cannot reach.
	 */
	private LocalizedLabel warningLabel = new LocalizedLabel(
			"prefsOnlineResourcesUnknown");;

	class LibraryCheckBox extends JCheckBox implements
			Comparable<LibraryCheckBox> {
		private String key;
		/**
		 * An optional component drawn next to the checkbox in the same grid cell. Only the
		 * Pics4Learning box gets one: the warning-icon JLabel that checkOnlineContent later casts
		 * back and toggles.
		 */
		private JComponent accessoryComponent;

		public LibraryCheckBox(String key) {
			super(getLocalizedName(key));
			this.key = key;

			this.setToolTipText(getLocalizedTooltip(key));

		}

		public String getKey() {
			return key;
		}

		void setAccessory(JComponent accessoryComponent) {
			this.accessoryComponent = accessoryComponent;
		}

		JComponent getAccessory() {
			return accessoryComponent;
		}

		public int compareTo(LibraryCheckBox obj) {
			String s1 = this.getText();
			String s2 = obj.getText();

			return s1.compareTo(s2);
		}

	}

	private String getLocalizedName(String key) {
		if (key.equals("library.animations"))
			return strings.get("prefsAnimLabel");
		else if (key.equals("library.buttons"))
			return strings.get("prefsButtonLabel");
		else if (key.equals("library.clipart"))
			return strings.get("prefsClipArtLabel");
		else if (key.equals("library.photo"))
			return strings.get("prefsPhotosLabel");
		else if (key.equals("library.sounds"))
			return strings.get("prefsSoundsLabel");
		else if (key.equals("library.tutorials"))
			return (strings.get("prefsTutorialLabel"));
		else if (key.equals("library.dvcamera"))
			return strings.get("prefsDVCameraLabel");
		else if (key.equals("library.backgrounds"))
			return strings.get("prefsBackgroundsLabel");
		else if (key.equals("library.characters"))
			return strings.get("prefsCharactersLabel");
		else if (key.equals("library.pics4learning"))
			return "Pics4Learning";
		else
			return key;
	}

	private String getLocalizedTooltip(String key) {
		return strings.get(
				"prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}

	public ApplicationLibraryPreference(ApplicationFrame<?> frame) {
		super(strings.get ("Preference.ApplicationMedia"), PreferenceGroup.LIBRARY_GROUP);
		this.frame = frame;

		panel = new JPanel(new GridBagLayout());

		String[] list = frame.getMediaLibraryKeys();

		// With a null key list, the panel holds only the filler panel and the hidden warning
		// label.
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				// These libraries get no checkbox on this panel.
				if (list[i].equals("library.iphoto") || list[i].equals("library.itunes")){
					continue;
				}else if(list[i].equals("library.mydocuments") || list[i].equals("library.mypictures") || list[i].equals("library.myvideos") || list[i].equals("library.mymusic")){
					continue;
				}

				if (list[i].equals("library.mediaserver") || list[i].equals("library.camera")) {
					continue;
				}

				
				// The box is built before the gating checks, so a DV camera or Pics4Learning box
				// that fails its check is simply never added to the set.
				LibraryCheckBox lcb = new LibraryCheckBox(list[i]);
				
				if (list[i].equals("library.dvcamera")) {
					// Either QTMiddleMan or QTCapture being available is enough to offer the DV
					// camera library.
					if (QTMiddleMan.isQTJavaWorking() || QTCapture.isAvailable())
						librarySet.add(lcb);
				}
				else if (list[i].equals("library.pics4learning")) {
					// The warning icon starts hidden. checkOnlineContent shows it, and disables
					// the box, when Pics4Learning reports an unreachable status.
					if (Application.isPics4LearningAllowed) {
						Icon icon = Tech4Learning.getIcon("resources/warning.gif");
						JLabel picsWarningLabel = new JLabel(icon);
						picsWarningLabel.setToolTipText(strings.get("prefsOnlineResourcesPics4LearningUnknown"));
						picsWarningLabel.setVisible(false);
						lcb.setAccessory(picsWarningLabel);
						librarySet.add(lcb);
					}
				}
				else {
					librarySet.add(lcb);
				}
			}
		}

		warningLabel.setFont(warningLabel.getFont().deriveFont(Font.ITALIC));
		warningLabel.setForeground(Color.DARK_GRAY);
		warningLabel.setVisible(false);
		GridBagConstraints c = new GridBagConstraints();

		// This is the row index at which a column wraps, so each column holds colSize+1 boxes. For
		// example, 7 boxes give colSize (int)2.31 = 2 and columns of 3, 3 and 1.
		int colSize = (int) (librarySet.size() * .33);
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3, 6);

		Iterator<LibraryCheckBox> iter = librarySet.iterator();
		int ctr = 0;
		while (iter.hasNext()) {
			LibraryCheckBox b = iter.next();
			if (b.getAccessory() != null) {
				// A zero-gap FlowLayout keeps the warning icon right beside its checkbox. The
				// preferred width is the sum of both widths and the height is fixed at 30.
				JPanel comboPanel = new JPanel(new FlowLayout(
						FlowLayout.LEFT, 0, 0));
				comboPanel.setPreferredSize(new Dimension(
						b.getPreferredSize().width
								+ b.getAccessory().getPreferredSize().width,
						30));
				comboPanel.add(b);
				comboPanel.add(b.getAccessory());
				panel.add(comboPanel, c);
			} else
				panel.add(b, c);
			if (ctr++ == colSize) {
				c.gridx++;
				c.gridy = 0;
				ctr = 0;
			} else {
				c.gridy++;
			}
		}

		c.gridx++;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;

		// This filler takes the spare width and height so the columns stay packed toward the
		// top-left.
		panel.add(new JPanel(), c);

		// Starts at column 0, one row past the current gridy, and uses REMAINDER so the warning
		// text spans every column to its right.
		c.gridx = 0;
		c.gridy++;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(warningLabel, c);

	}

	/**
	 * If no box has this key, nothing happens. The set's order and the box's grid position stay as
	 * they were built, even if the new text would sort differently.
	 */
	public void setCheckBoxText(String libraryKey, String newText) {
		LibraryCheckBox cb = getCheckBoxForKey(libraryKey);
		if (cb != null) {
			cb.setText(newText);
			cb.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip",
					newText));
		}
	}

	/**
	 * A linear scan is needed because the TreeSet is ordered by label, not by key. Returns null
	 * for keys that were skipped or that failed their gating check.
	 */
	private LibraryCheckBox getCheckBoxForKey(String libraryKey) {
		for (LibraryCheckBox cb : librarySet) {
			if (cb.getKey().equals(libraryKey))
				return cb;
		}
		return null;
	}

	public void load() throws Exception {
		// The status thread runs alongside the loop below, so warning labels and the Pics4Learning
		// enabled state can change after load has returned.
		checkOnlineContent();

		Iterator<LibraryCheckBox> iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = iter.next();
			// If a key has no stored value, the frame's default state for that library decides
			// whether the box is ticked.
			b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(),
					frame.getMediaLibraryDefaultState(b.getKey())));
		}
	}

	public boolean save() throws Exception {
		Iterator<LibraryCheckBox> iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = iter.next();
			// Boxes that were never added, such as a DV camera box without capture support, keep
			// whatever value is already stored.
			PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
		}

		return true;
	}

	public boolean isDirty() {
		return false;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
	}

	private void checkOnlineContent() {
		Runnable checker = new Runnable() {

			// Runs off the calling thread so that the waits below do not block load.
			public void run() {

				// wait until the mediaServer is tested before continuing
				MediaServer.reset();
				while (!MediaServer.isTested()) {
					try {
						Thread.sleep(1000);
					} catch (Throwable t) {
					}
				}

				// Unconnected, unknown and error all count as unreachable. Any other status hides
				// the general warning.
				if ((MediaServer.getStatus() == Server.STATUS_UNCONNECTED)
						|| (MediaServer.getStatus() == Server.STATUS_UNKNOWN)
						|| (MediaServer.getStatus() == Server.STATUS_ERROR)) {
					warningLabel.setVisible(true);
					warningLabel.setText(new LocalizedString.Basic("prefsOnlineResourcesUnknown"));
				} else {
					warningLabel.setVisible(false);
				}

				// check Pics4Learning
				if (Application.isPics4LearningAllowed) {
					// wait until Pics4Learning is tested before continuing
					Pics4Learning.reset();
					// Same reset-then-poll pattern as the media server check, but polling every 10
					// ms.
					while (!Pics4Learning.isTested()) {
						try {
							Thread.sleep(10);
						} catch (Throwable t) {
						}
					}

					LibraryCheckBox cb = getCheckBoxForKey("library.pics4learning");
					if (cb != null) {
						// For this key, the accessory is the JLabel made in the constructor.
						JLabel picsWarningLabel = (JLabel) cb.getAccessory();
						if ((Pics4Learning.getStatus() == Server.STATUS_UNCONNECTED)
								|| (Pics4Learning.getStatus() == Server.STATUS_UNKNOWN)
								|| (Pics4Learning.getStatus() == Server.STATUS_ERROR)) {
							picsWarningLabel.setVisible(true);
							// An unreachable Pics4Learning server also disables its checkbox, so
							// the user cannot change it until a later load sees the server again.
							cb.setEnabled(false);
							// The media server message takes precedence; the Pics4Learning text is
							// used only when the shared label is not already showing.
							if (!warningLabel.isVisible()) {
								warningLabel.setVisible(true);
								warningLabel.setText(new LocalizedString.Basic(
										"prefsOnlineResourcesPics4LearningUnknown"));
							}
						} else {
							picsWarningLabel.setVisible(false);
							cb.setEnabled(true);
						}
					}
				}// end Pics4Learning
			}
		};
		// Every call to load starts a new thread of its own.
		Thread t = new Thread(checker);
		t.start();
	}

}
