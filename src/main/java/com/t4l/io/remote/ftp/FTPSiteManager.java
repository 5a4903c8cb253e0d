/*
 * Adds an FTP connect-mode choice to the generic site manager. The advanced panel places a
 * two-item combo (active, passive) among the inherited port, timeout and initial-directory fields.
 * saveSite and loadSite translate between the combo index and the account's connect mode. Accounts
 * are FTPAccount objects stored under "ftpaccount.", and labels come from the default Strings with
 * the "FTP." prefix.
 */
package com.t4l.io.remote.ftp;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * FTP remote site manager
 */
public class FTPSiteManager extends RemoteSiteManager {

	String modeTitle = Strings.Get("FTP.ModeLabel");

	public FTPSiteManager(JFrame frame) {
		super(frame);
	}

	protected void init() {
		super.init();
		// The mode label is read again after the superclass init, so it comes from getStrings
		// rather than from the field initializer.
		modeTitle = getStrings().getString("FTP.ModeLabel");
	}

	protected void saveSite(RemoteAccount account) {
		super.saveSite(account);

		// Combo index 0 is active (mode 1), index 1 is passive (mode 0)
		int m = 1;
		if (modeCombobox.getSelectedIndex() == 1) {
			m = 0;
		}
		if (account != null) {
			((FTPAccount) account).setConnectMode(m);
		}
	}

	protected void loadSite(RemoteAccount account) {
		super.loadSite(account);

		// Any other mode, such as -1 for automatic detection, matches neither branch and leaves
		// the combo's current selection unchanged.
		int m = ((FTPAccount) account).getConnectMode();
		if (m == 1) {
			modeCombobox.setSelectedIndex(0);
		} else if (m == 0) {
			modeCombobox.setSelectedIndex(1);
		}
	}

	public Strings getStrings() {
		return Strings.getDefaultStrings();
	}

	public String getSimpleName() {
		return "ftp";
	}

	public Properties getStoredAccounts() {
		return PreferenceManager.roaming.getFamily("ftpaccount.");
	}

	JComboBox modeCombobox;

	/**
	 * Builds a two-column grid with right-aligned labels in column 0 and left-aligned editors in
	 * column 1, one row each for port, mode, timeout and initial directory. Tooltips are set on
	 * the inherited fields here, so those fields must already exist.
	 */
	protected JPanel advancedPanel() {
		modeTitle = getStrings().getString("FTP.ModeLabel");
		String modeItems[] = {
				getStrings().getString("FTP.ActiveModeLabel"),
				getStrings().getString("FTP.PassiveModeLabel") };
		modeCombobox = new JComboBox(modeItems);
		portField
				.setToolTipText(getStrings().getString("FTP.PortTip"));
		modeCombobox
				.setToolTipText(getStrings().getString("FTP.ModeTip"));
		timeoutField.setToolTipText(getStrings().getString(
				"FTP.TimeoutTip"));
		initialDirField.setToolTipText(getStrings().getString(
				"FTP.DefaultDirectoryTip"));

		// Allocate labels
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0D;
		gbc.weighty = 0D;

		p.add(new JLabel(portTitle), gbc);

		gbc.gridy++;
		p.add(new JLabel(modeTitle), gbc);

		gbc.gridy++;
		p.add(new JLabel(timeoutTitle), gbc);

		gbc.gridy++;
		p.add(new JLabel(initialDirTitle), gbc);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 1D;
		gbc.gridy = 0;
		gbc.gridx = 1;

		p.add(portField, gbc);

		gbc.gridy++;
		p.add(modeCombobox, gbc);

		gbc.gridy++;
		p.add(timeoutField, gbc);

		gbc.gridy++;
		// Only the initial-directory field stretches to fill its cell; the other editors keep
		// their preferred size.
		gbc.fill = GridBagConstraints.BOTH;
		p.add(initialDirField, gbc);

		// An empty panel in row 4 with weighty 1 takes the spare vertical space, keeping the four
		// rows packed at the top.
		gbc.weighty = 1D;
		gbc.gridy++;
		p.add(new JPanel(), gbc);

		return p;
	}

	public RemoteAccount createAccount(String name) {
		return new FTPAccount(name);
	}

	protected void setEditable(boolean b) {
		super.setEditable(b);
		// modeCombobox is created only in advancedPanel, so that panel must be built before this
		// runs.
		modeCombobox.setEnabled(b);
	}

	public RemoteAccount getAccount(long id) {
		return FTPAccount.getAccount(id);
	}

	public String getStringsPrefix() {
		return "FTP.";
	}
}
