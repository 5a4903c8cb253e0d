/*
 * Site manager for cloud accounts: it creates new CloudAccount entries by name, looks up existing
 * ones by id, and reads the stored accounts from the roaming preferences under the cloudaccount.
 * prefix, using the default strings with the Cloud. prefix.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class CloudSiteManager extends RemoteSiteManager {

    public CloudSiteManager(JFrame frame) throws HeadlessException {
        super(frame);
    }

    public RemoteAccount createAccount(String name) {
        return new CloudAccount(name);
    }

    public Strings getStrings() {
        return Strings.getDefaultStrings();
    }

    public String getSimpleName() {
        return "cloud"; //$NON-NLS-1$
    }

    public String getStringsPrefix() {
        return "Cloud."; //$NON-NLS-1$
    }

    public Properties getStoredAccounts() {
        return PreferenceManager.roaming.getFamily("cloudaccount."); //$NON-NLS-1$
    }

    public RemoteAccount getAccount(long id) {
        return CloudAccount.getAccount(id);
    }
}
