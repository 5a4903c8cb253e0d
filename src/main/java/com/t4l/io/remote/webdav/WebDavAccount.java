/*
 * Stores a WebDAV account's settings in the roaming preferences under keys of the form
 * webdavaccount.<id>.<field>. Each instance holds only its numeric id, and every getter and setter
 * reads or writes its preference key on demand. The public constructor picks an unused random id
 * for a new account. getAccount rebuilds an instance for an existing id through the private
 * constructor once the stored .id key is found. The password is also cached in memory, so it stays
 * usable when it is not persisted.
 */
package com.t4l.io.remote.webdav;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

public class WebDavAccount implements RemoteAccount {

    /**
     * Logs and returns null when no .id key is stored for the id; the -1 default can serve as the
     * "missing" marker because the constructor never keeps -1 as an id.
     */
    public static WebDavAccount getAccount(long id) {
        if (PreferenceManager.roaming.getLong("webdavaccount." + id + ".id", -1) == -1) {
            ErrorManager.println(new IllegalArgumentException("Can't find WebDAV account id: " + id));
            return null;
        }
        return new WebDavAccount(id);
    }

    /**
     * -1 means no id assigned yet; the public constructor loops until this is replaced.
     */
    long ID = -1;

    /** Creates a new instance of Account */
    public WebDavAccount(String name) {
        Random r = new Random(System.currentTimeMillis());
        long t;
        // Draws random longs until one has no preference keys under its prefix; a draw of -1
        // leaves ID at -1, so the loop simply draws again.
        while (ID == -1) {
            t = r.nextLong();
            if (PreferenceManager.roaming.getFamily("webdavaccount." + t).isEmpty()) {
                ID = t;
                break;
            }
        }
        // Writing the .id key is what lets getAccount find this account later.
        PreferenceManager.roaming.setLong("webdavaccount." + ID + ".id", ID);
        PreferenceManager.roaming.setString("webdavaccount." + ID + ".name", name);
    }

    private WebDavAccount(long id) {
        ID = id;
    }

    @Override
    public String toString() {
        return "webdavaccount: name=" + getName() + " host=" + getHost() + " user=" + getUser() + " port=" + getPort() + " timeout=" + getTimeout();
    }

    public String getName() {
        return PreferenceManager.roaming.getString("webdavaccount." + ID + ".name", "");
    }

    public void setName(String newName) {
        // A null newName throws NullPointerException here.
        if (!newName.equals(getName())) {
            PreferenceManager.roaming.setString("webdavaccount." + ID + ".name", newName);
        }
    }

    public String getHost() {
        // Host and user default to null when unset, so toString can print "null" for them.
        return PreferenceManager.roaming.getString("webdavaccount." + ID + ".host", null);
    }

    public void setHost(String host) {
        PreferenceManager.roaming.setString("webdavaccount." + ID + ".host", host);
    }

    public String getUser() {
        return PreferenceManager.roaming.getString("webdavaccount." + ID + ".user", null);
    }

    public void setUser(String user) {
        PreferenceManager.roaming.setString("webdavaccount." + ID + ".user", user);
    }

    /**
     * Prefers the stored encrypted password and caches it in pass; when none is stored, returns
     * whatever setPassword last kept in memory, or null.
     */
    public String getPassword() {
        String t;
        t = PreferenceManager.roaming.getEncryptedString("webdavaccount." + ID + ".password", null);
        if (t != null) {
            pass = t;
        }
        return pass;
    }

    /**
     * In-memory password, the only copy when remembering is off.
     */
    String pass;

    public void setPassword(String pass) {
        this.pass = pass;
        // Persistence follows the current remember flag, so setRememberPass must come before
        // setPassword for the value to be stored; clone keeps that order.
        if (getRememberPass()) {
            PreferenceManager.roaming.setEncryptedString("webdavaccount." + ID + ".password", pass);
        } else {
            PreferenceManager.roaming.setEncryptedString("webdavaccount." + ID + ".password", null);
        }
    }

    public int getPort() {
        // Unset values fall back to port 80, default directory "/" and a 30000 ms timeout.
        return PreferenceManager.roaming.getInt("webdavaccount." + ID + ".port", 80);
    }

    public void setPort(int port) {
        PreferenceManager.roaming.setInt("webdavaccount." + ID + ".port", port);
    }

    public String getDefaultDir() {
        return PreferenceManager.roaming.getString("webdavaccount." + ID + ".defaultdir", "/");
    }

    public void setDefaultDir(String dir) {
        PreferenceManager.roaming.setString("webdavaccount." + ID + ".defaultdir", dir);
    }

    public boolean getRememberPass() {
        return PreferenceManager.roaming.getBoolean("webdavaccount." + ID + ".rememberpass", false);
    }

    public void setRememberPass(boolean b) {
        PreferenceManager.roaming.setBoolean("webdavaccount." + ID + ".rememberpass", b);
    }

    public void setTimeout(int millis) {
        PreferenceManager.roaming.setInt("webdavaccount." + ID + ".timeout", millis);
    }

    public int getTimeout() {
        return PreferenceManager.roaming.getInt("webdavaccount." + ID + ".timeout", 30000);
    }

    /**
     * Orders by name with null as empty, using case-sensitive String.compareTo, so "Zeta" sorts
     * before "alpha".
     */
    public int compareTo(Object obj) {
        if (!(obj instanceof WebDavAccount)) {
            throw new ClassCastException("A webdavaccount object expected.");
        }
        String n = getName();
        if (n == null) {
            n = "";
        }
        String n2 = ((WebDavAccount) obj).getName();
        if (n2 == null) {
            n2 = "";
        }
        return n.compareTo(n2);
    }

    @Override
    public Object clone() {
        // Tries the suffixed name, then numbered variants " 1" to " 9", stopping at the first
        // whose lookup returns null; after nine hits it settles on " 10" without checking it.
        String defaultName = getName() + " " + Strings.Get("WebDav.CopiedSiteDefaultSuffix");
        String curName = defaultName;
        int ctr = 0;
        while (ctr < 10) {
            String u = PreferenceManager.roaming.getString("webdavaccount." + curName + ".name", null);
            if (u == null) {
                ctr = 10;
                break;
            }
            ctr++;
            curName = defaultName + " " + ctr;
        }
        // The copy gets its own random id, then each setting is copied across.
        RemoteAccount n = new WebDavAccount(curName);
        n.setDefaultDir(getDefaultDir());
        n.setHost(getHost());
        n.setRememberPass(getRememberPass());
        n.setPassword(getPassword());
        n.setPort(getPort());
        n.setTimeout(getTimeout());
        n.setUser(getUser());
        return n;
    }

    public void delete() {
        // The trailing dot ends the prefix at the id, so under prefix matching, id 12 does not
        // also cover the keys of id 123.
        PreferenceManager.roaming.deleteFamily("webdavaccount." + ID + ".");
    }

    /**
     * Only timeout and port are pushed to the Remote here.
     */
    public void putSettings(Remote remote) {
        remote.setTimeout(getTimeout());
        remote.setPort(getPort());
    }
}
