/*
 * Offers two checkboxes that enable the online media server and Pics4Learning as library sources.
 * Each choice is stored as a roaming boolean under a key built by NovelLibraryPanel.getNovelKey,
 * defaulting to true. load checks each server's status: if it is unconnected, unknown or in error,
 * the checkbox is disabled and a warning icon label with an explanatory tooltip is shown.
 * Otherwise the stored value is loaded. save writes only enabled checkboxes, so an unreachable
 * service keeps its stored setting.
 */
package com.t4l.prefs.general;

import com.t4l.io.novel.NovelLibraryPanel;
import com.t4l.net.Server;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OnlineFilechooserPreference extends Preference {
	static Strings strings = Strings.getDefaultStrings();
	JCheckBox onlineResources = new JCheckBox(strings.get("prefsOnlineResources"));
	JLabel onlineErrorLabel = new JLabel();
	JCheckBox picsResources = new JCheckBox("Pics4Learning");
	JLabel picsErrorLabel = new JLabel();
	JPanel panel;
	Icon warningIcon;
	com.t4l.doc.swing.ApplicationFrame frame;
	boolean showOnlineResources = false;
    
	public OnlineFilechooserPreference(com.t4l.doc.swing.ApplicationFrame frame) {
		super(strings.get("Preference.OnlineMedia"), PreferenceGroup.FILECHOOSER_GROUP);
		this.frame = frame;
		warningIcon = com.t4l.Tech4Learning.getIcon("resources/warning.gif");

		onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResourceName")));
		picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
		panel = new JPanel(new GridBagLayout());
		onlineErrorLabel.setIcon(warningIcon);
		picsErrorLabel.setIcon(warningIcon);
		GridBagConstraints c = new GridBagConstraints();
		// Everything sits in one row: each checkbox with its warning label touching it, since the
		// inner insets are 0, and then a filler panel with weightx 1 that pushes the group to the
		// left.
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,0);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3,3,3,0);
		panel.add(onlineResources, c);
		c.gridx++;
		c.insets = new Insets(3,0,3,6);
		panel.add(onlineErrorLabel, c);

		c.gridx++;
		c.insets = new Insets(3,6,3,0);
		panel.add(picsResources, c);
		c.gridx++;
		c.insets = new Insets(3,0,3,3);
		panel.add(picsErrorLabel, c);

		c.gridx++;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(), c);
		
		// The warning labels start hidden and become visible only when load finds a service
		// unavailable.
		onlineErrorLabel.setVisible(false);
		picsErrorLabel.setVisible(false);
	}
	
	public void load() throws Exception {
		// statuses 3, 4 and 1 mean the service is unavailable
		if(MediaServer.getStatus() == Server.STATUS_UNCONNECTED || MediaServer.getStatus() == Server.STATUS_UNKNOWN ||
				MediaServer.getStatus() == Server.STATUS_ERROR) {
			// The selection is not loaded in this branch, so the disabled checkbox keeps whatever
			// state it already had.
			onlineResources.setEnabled(false);
			onlineErrorLabel.setToolTipText(strings.get("prefsOnlineResourcesUnknown"));
			onlineErrorLabel.setVisible(true);
		} else {
			onlineResources.setEnabled(true);
			onlineResources.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey("library.mediaserver"), true));
			onlineErrorLabel.setVisible(false);
		}
		if(Pics4Learning.getStatus() == Server.STATUS_UNCONNECTED || Pics4Learning.getStatus() == Server.STATUS_UNKNOWN ||
				Pics4Learning.getStatus() == Server.STATUS_ERROR) {
			picsResources.setEnabled(false);
			picsErrorLabel.setToolTipText(strings.get("prefsOnlineResourcesPics4LearningUnknown"));
			picsErrorLabel.setVisible(true);
		} else {
			picsErrorLabel.setVisible(false);
			picsResources.setEnabled(true);
			picsResources.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey("library.pics4learning"), true));
		}
	}
	
	public boolean save() throws Exception {
		// The isEnabled check ties save to the last load: a service found unavailable there leaves
		// its stored value untouched.
		if(onlineResources.isEnabled())
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey("library.mediaserver"), onlineResources.isSelected());
		if(picsResources.isEnabled())
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey("library.pics4learning"), picsResources.isSelected());
		return true;
	}
	
	public boolean isDirty() {
		// Reports no pending edits whatever the checkboxes show.
		return false;
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * The warning tooltips are set in load, so they pick up the new locale only when load runs
	 * again.
	 */
	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
		onlineResources.setText(strings.get("prefsOnlineResources"));
		onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResources")));
		picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
	}
	
}
