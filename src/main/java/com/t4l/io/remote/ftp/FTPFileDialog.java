/*
 * Supplies the FTP pieces that RemoteFileDialog asks for: a new FTPCommons client for each remote,
 * accounts looked up by id as FTPAccount, stored accounts from the roaming preference family
 * "ftpaccount.", and strings from the default Strings under the "FTP." prefix.
 */
package com.t4l.io.remote.ftp;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * FTP Remote File Dialog
 */
public class FTPFileDialog extends RemoteFileDialog {

	public FTPFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
	}

	public Remote getNewRemote(JFrame frame) {
		return new FTPCommons(frame);
	}

	public RemoteAccount getRemoteAccount(long id) {
		return FTPAccount.getAccount(id);
	}

	FTPSiteManager manager;

	public RemoteSiteManager getRemoteSiteManager(JFrame frame) {
		// The cached manager is rebuilt only when it is missing or was made for another frame, so
		// repeated calls with one frame share one manager.
		if (manager == null || manager.getFrame() != frame)
			manager = new FTPSiteManager(frame);
		return manager;
	}

	public Strings getStrings() {
		Strings.getDefaultStrings().setLocale(Locale.getDefault());
		return Strings.getDefaultStrings();
	}

	public String getStringsPrefix() {
		return "FTP.";
	}

	public Properties getStoredAccounts() {
		return PreferenceManager.roaming.getFamily("ftpaccount.");
	}

	public String getSimpleName() {
		return "ftp";
	}
}
