/*
 * Supplies the cloud-specific parts a generic remote file dialog needs: how to open a Cloud
 * connection, look up a CloudAccount by id, and read the stored accounts from the roaming
 * preferences under the cloudaccount. prefix. The site manager is built lazily and reused until a
 * different frame asks for one.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class CloudFileDialog extends RemoteFileDialog {

    CloudSiteManager manager;
    public CloudFileDialog(JFrame frame) throws HeadlessException {
        super(frame);
    }

    public Remote getNewRemote(JFrame frame) {
        return new Cloud(frame);
    }

    public RemoteAccount getRemoteAccount(long id) {
        return CloudAccount.getAccount(id);
    }

    public RemoteSiteManager getRemoteSiteManager(JFrame frame) {
        // The manager is rebuilt when none exists yet or when it was made for another frame, so
        // each frame gets one parented to itself.
        if(manager==null || manager.getFrame()!=frame) {
            manager = new CloudSiteManager(frame);
        }
        return manager;
    }

    public Strings getStrings() {
        return Strings.getDefaultStrings();
    }

    public String getStringsPrefix() {
        return "cloud.";
    }

    public Properties getStoredAccounts() {
        return PreferenceManager.roaming.getFamily("cloudaccount.");
    }

    public String getSimpleName() {
        return "cloud"; //$NON-NLS-1$
    }

}
