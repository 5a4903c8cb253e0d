/*
 * Binds the generic remote file dialog to WebDAV. It supplies WebDav connections and loads
 * WebDavAccount instances by id. It points the shared dialog at the "WebDav." string keys, the
 * "webdav" name and the webdavaccount.* preference family.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class WebDavFileDialog extends RemoteFileDialog {

    public WebDavFileDialog(javax.swing.JFrame owner) throws HeadlessException {
        super(owner);
    }

    @Override
    public Remote getNewRemote(JFrame frame) {
        return new WebDav(frame);
    }

    @Override
    public RemoteAccount getRemoteAccount(long id) {
        return WebDavAccount.getAccount(id);
    }
    WebDavSiteManager manager;

    @Override
    public RemoteSiteManager getRemoteSiteManager(JFrame frame) {
        // One site manager is cached and rebuilt whenever a different frame is passed, so the
        // returned manager always belongs to the caller's window.
        if (manager == null || manager.getFrame() != frame) {
            manager = new WebDavSiteManager(frame);
        }
        return manager;
    }

    @Override
    public Strings getStrings() {
        return Strings.getDefaultStrings();
    }

    @Override
    public String getStringsPrefix() {
        return "WebDav.";
    }

    @Override
    public Properties getStoredAccounts() {
        return PreferenceManager.roaming.getFamily("webdavaccount.");
    }

    @Override
    public String getSimpleName() {
        return "webdav";
    }
}
