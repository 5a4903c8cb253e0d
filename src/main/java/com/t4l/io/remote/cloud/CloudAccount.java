/*
 * Stores one server account's settings in the roaming preferences under keys of the form
 * cloudaccount.<ID>.<setting>; for ID 42 the port lives under cloudaccount.42.port. The getters
 * and setters read and write that store directly, and only the plain-text password is also held in
 * memory. The public constructor picks an unused random ID and writes the id and name entries,
 * while getAccount rebuilds an instance from an ID whose id entry exists. Cloud.loadAccount reads
 * host, user, password, port and timeout from the account, and putSettings pushes timeout and port
 * into any Remote.
 */
package com.t4l.io.remote.cloud;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

/**
 * CloudAccount. Represents a server connection account. The account will
 * contain the necessary information to establish a connection with a server.
 */
public class CloudAccount implements RemoteAccount {
    /**
     * Read once per instance from the cloud.server preference, with a literal fallback, and
     * returned by getHost when no host is stored for this account.
     */
    private final String DEFAULT_HOST = PreferenceManager.roaming.getString(
            "cloud.server", "dev.server.example");

    /**
     * An id entry of -1, the default when nothing is stored, means no such account, so the error
     * is logged and null returned.
     */
    public static CloudAccount getAccount(long id) {
        if (PreferenceManager.roaming.getLong("cloudaccount." + id + ".id", -1) == -1) {
            ErrorManager.println(new IllegalArgumentException("Can't find Cloud account id: "
                    + id));
            return null;
        }

        return new CloudAccount(id);
    }

    /**
     * Key prefix for every setting of this account; it stays -1 until a constructor assigns it.
     */
    long ID = -1;

    String pass; // the plain text password
    
    /**
     * Constructor
     * 
     * @param name
     *            an identifier for the account
     **/
    public CloudAccount(String name) {
        Random r = new Random(System.currentTimeMillis());

        // Draws random longs until one has no stored entries under its prefix, so a new account
        // does not reuse an existing account's keys.
        while (ID == -1) {
            long t = r.nextLong();
            if (PreferenceManager.roaming.getFamily("cloudaccount." + t).isEmpty()) {
                ID = t;
                break;
            }
        }

        PreferenceManager.roaming.setLong("cloudaccount." + ID + ".id", ID);
        PreferenceManager.roaming.setString("cloudaccount." + ID + ".name", name);
    }

    private CloudAccount(long id) {
        ID = id;
    }

    /**
     * toString. Outputs the settings for this account.
     * 
     * @return String A description of this object
     */
    public String toString() {
        return "cloudaccount: name=" + getName() + " host=" + getHost() + " user="
                + getUser() + " port=" + getPort()
                + " timeout=" + getTimeout();
    }

    public String getName() {
        return PreferenceManager.roaming.getString("cloudaccount." + ID + ".name", "");
    }

    public void setName(String newName) {
        if (!newName.equals(getName())) {
            // rename in the preferences
            PreferenceManager.roaming.setString("cloudaccount." + ID + ".name", newName);

        }
    }

    public String getHost() {
        return PreferenceManager.roaming.getString("cloudaccount." + ID + ".host",
                DEFAULT_HOST);
    }

    public void setHost(String host) {
        PreferenceManager.roaming.setString("cloudaccount." + ID + ".host", host);
    }

    public String getUser() {
        return PreferenceManager.roaming.getString("cloudaccount." + ID + ".user", null);
    }

    public void setUser(String user) {
        PreferenceManager.roaming.setString("cloudaccount." + ID + ".user", user);
    }

    /**
     * A stored encrypted password takes precedence and refreshes the cache; with none stored, the
     * in-memory value is returned, which is null until setPassword runs.
     */
    public String getPassword() {
        String t = PreferenceManager.roaming.getEncryptedString("cloudaccount." + ID
                + ".password", null);

        if (t != null)
            pass = t;

        return pass;
    }

    /**
     * The password is always cached, but it is persisted only when remember-password is already
     * set; otherwise any stored copy is cleared, so setRememberPass must be called first.
     */
    public void setPassword(String pass) {
        this.pass = pass;

        if (getRememberPass()) {
            PreferenceManager.roaming.setEncryptedString("cloudaccount." + ID
                    + ".password", pass);
        } else {
            PreferenceManager.roaming.setEncryptedString("cloudaccount." + ID
                    + ".password", null);
        }
    }

    public int getPort() {
        // Falls back to 80 when no port is stored.
        return PreferenceManager.roaming.getInt("cloudaccount." + ID + ".port", 80);
    }

    public void setPort(int port) {
        PreferenceManager.roaming.setInt("cloudaccount." + ID + ".port", port);
    }

    public String getDefaultDir() {
        return PreferenceManager.roaming.getString("cloudaccount." + ID + ".defaultdir",
                "/");
    }

    public void setDefaultDir(String dir) {
        PreferenceManager.roaming.setString("cloudaccount." + ID + ".defaultdir", dir);
    }

    public boolean getRememberPass() {
        return PreferenceManager.roaming.getBoolean("cloudaccount." + ID
                + ".rememberpass", false);
    }

    public void setRememberPass(boolean b) {
        PreferenceManager.roaming.setBoolean("cloudaccount." + ID + ".rememberpass", b);
    }

    public void setTimeout(int millis) {
        PreferenceManager.roaming.setInt("cloudaccount." + ID + ".timeout", millis);
    }

    public int getTimeout() {
        // Falls back to 30 * 1000 = 30000 milliseconds.
        return PreferenceManager.roaming.getInt("cloudaccount." + ID + ".timeout",
                30 * 1000);
    }

    /**
     * Compares this CloudAccount with another CloudAccount.
     * 
     * @param obj
     *            Another CloudAccount.
     * 
     * @returns A negative integer, zero, or a positive integer indicating this
     *          account should be placed before, with, or after the specified
     *          CloudAccount.
     **/
    public int compareTo(Object obj) {
        // Orders accounts by name, treating a null name as empty; "alpha" against "beta" gives a
        // negative result.
        if (!(obj instanceof CloudAccount)) {
            throw new ClassCastException("A cloudaccount object expected.");
        }

        String n = getName();
        if (n == null)
            n = "";
        String n2 = ((CloudAccount) obj).getName();
        if (n2 == null)
            n2 = "";

        return n.compareTo(n2);
    }

    /**
     * Clones a remote account.
     * 
     * @return A cloned remoted account.
     */
    public Object clone() {
        // Builds a candidate name from the current name plus a suffix from Strings, then tries up
        // to ten numbered variants such as the base name followed by " 1", " 2" and so on,
        // stopping at the first with no stored name entry.
        String defaultName = getName() + " "
                + Strings.Get("Cloud.CopiedSiteDefaultSuffix");
        int ctr = 0;
        String curName = defaultName;

        // look for a unique account name
        for (; ctr < 10; curName = defaultName + " " + (++ctr)) {
            if (PreferenceManager.roaming.getString("cloudaccount." + curName + ".name",
                    null) == null)
                break;
        }

        // The copy gets a new random ID, so its settings never share keys with the original.
        RemoteAccount n = new CloudAccount(curName);

        n.setDefaultDir(getDefaultDir());
        n.setHost(getHost());
        // Set before the password so that setPassword persists it when the original remembers
        // passwords.
        n.setRememberPass(getRememberPass());
        n.setPassword(getPassword());
        n.setPort(getPort());
        n.setTimeout(getTimeout());
        n.setUser(getUser());

        return n;
    }

    /**
     * deletes a Cloud account.
     */
    public void delete() {
        // The trailing dot limits removal to this account's keys; deleting account 4 does not
        // touch cloudaccount.42.* entries.
        PreferenceManager.roaming.deleteFamily("cloudaccount." + ID + ".");
    }

    /**
     * Only timeout and port are pushed; host and credentials are not set here.
     */
    public void putSettings(Remote remote) {
        remote.setTimeout(getTimeout());
        remote.setPort(getPort());
    }
}
