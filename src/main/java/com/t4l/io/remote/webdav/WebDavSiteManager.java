/*
 * Adapts the generic site manager to WebDAV by creating and loading WebDavAccount objects. It also
 * gives the "WebDav." string prefix, the "webdav" name and the webdavaccount.* preference family.
 * These match WebDavFileDialog, so both see the same stored accounts.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class WebDavSiteManager extends RemoteSiteManager {

    /** Creates a new instance of SiteManager */
    public WebDavSiteManager(JFrame frame) throws HeadlessException {
        super(frame);
    }

    @Override
    public RemoteAccount createAccount(String name) {
        // Each call stores a new account with a fresh random id and its name right away.
        return new WebDavAccount(name);
    }

    @Override
    public Strings getStrings() {
        return Strings.getDefaultStrings();
    }

    @Override
    public String getSimpleName() {
        return "webdav";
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
    public RemoteAccount getAccount(long id) {
        return WebDavAccount.getAccount(id);
    }
}
