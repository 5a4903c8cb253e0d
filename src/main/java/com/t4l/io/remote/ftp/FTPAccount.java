/*
 * Stores an FTP site's settings in the roaming preferences under keys of the form
 * ftpaccount.<id>.<setting>, so an instance holds only its id and reads or writes each value on
 * every call. A new account picks a random unused id, and getAccount reloads one only if its id
 * key exists. The password is also cached in memory and is persisted only when remember-password
 * is on. putSettings copies the timeout, connect mode and port onto an FTP connection.
 */
package com.t4l.io.remote.ftp;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

public class FTPAccount implements RemoteAccount {

    String pass;

    /**
     * Returns FTP account saved in the preference properties by id
     *
     * @param id id of the account
     * @return FTP account if found, null  otherwise
     */
    public static FTPAccount getAccount(long id) {
		// A missing id key reads as the -1 default, which marks the account as not stored; the
		// error is logged and null is returned rather than thrown.
		if (PreferenceManager.roaming.getLong("ftpaccount."+id+".id", -1) == -1) {
		    ErrorManager.println(new IllegalArgumentException("Can't find FTP account id: "+id)); //$NON-NLS-1$
		    return null;
		}
		return new FTPAccount(id);
    }

    /**
     * -1 means no id has been assigned yet, and the constructor's loop runs while it holds.
     */
    long ID = -1;		
    /** Creates a new FTPAccount with a unique id */
    public FTPAccount(String name) {
		// find a good, unique id
		Random r = new Random(System.currentTimeMillis());
		// Draws random longs until one has no preference keys that start with ftpaccount. followed
		// by that number.
		while (ID==-1) {
			long t = r.nextLong();
			if (PreferenceManager.roaming.getFamily("ftpaccount."+t).isEmpty()){
				ID = t;
				break;
			}
		}
		// Writing the id key is what lets getAccount find this account later.
		PreferenceManager.roaming.setLong("ftpaccount."+ID+".id",ID);
		PreferenceManager.roaming.setString("ftpaccount."+ID+".name",name); 
    }

    private FTPAccount(long id) {
		this.ID = id;
    }

    public String toString() {
        // The output omits the password.
        return "FTPAccount: name=" + getName() + " host=" + getHost() + " user=" + getUser() + " port=" + getPort() + " timeout=" + getTimeout() + " mode=" + getConnectMode(); //$NON-NLS-10$ $NON-NLS-11$ $NON-NLS-12$
    }

    /**
     * Deletes the FTP account from the preference properties
     *
     */
	public void delete() {
		PreferenceManager.roaming.deleteFamily("ftpaccount."+ID+".");
	}

    public String getName() {
		return PreferenceManager.roaming.getString("ftpaccount."+ID+".name", ""); //$NON-NLS-1$
	}
	
	public void setName(String newName) {
		if (newName.equals(getName()))
			return;
		PreferenceManager.roaming.setString("ftpaccount."+ID+".name", newName);
    }

    public String getHost() {
		return PreferenceManager.roaming.getString("ftpaccount."+ID+".host", null);
	}

    public void setHost(String host) {
		PreferenceManager.roaming.setString("ftpaccount."+ID+".host", host); //$NON-NLS-1$
    }
	
    public String getUser() {
		return PreferenceManager.roaming.getString("ftpaccount."+ID+".user", null); //$NON-NLS-1$
    }

    public void setUser(String user) {
		PreferenceManager.roaming.setString("ftpaccount."+ID+".user", user); //$NON-NLS-1$
    }

    public String getPassword() {
		// A stored password wins over the in-memory one. When none is stored, the value last
		// passed to setPassword is returned, or null.
		String t = PreferenceManager.roaming.getEncryptedString("ftpaccount."+ID+".password", null);
		if (t != null)
			pass = t;
        return pass;
    }

    public void setPassword(String pass) {
        this.pass = pass;
        // The stored copy is cleared when remember-password is off, so the password then lives
        // only in this instance.
        if(getRememberPass())
			PreferenceManager.roaming.setEncryptedString("ftpaccount."+ID+".password", pass);
        else
			PreferenceManager.roaming.setEncryptedString("ftpaccount."+ID+".password", null);
    }

    public int getPort() {
		return PreferenceManager.roaming.getInt("ftpaccount."+ID+".port", 21);
    }

    public void setPort(int port) {
		PreferenceManager.roaming.setInt("ftpaccount."+ID+".port", port); //$NON-NLS-1$
    }
	
    public int getConnectMode() {
		return PreferenceManager.roaming.getInt("ftpaccount."+ID+".connectMode", -1); //$NON-NLS-1$
    }

    public void setConnectMode(int mode) {
		PreferenceManager.roaming.setInt("ftpaccount."+ID+".connectMode", mode); //$NON-NLS-1$
    }

    public String getDefaultDir() {
		return PreferenceManager.roaming.getString("ftpaccount."+ID+".defaultdir", "/");
    }

    public void setDefaultDir(String dir) {
		PreferenceManager.roaming.setString("ftpaccount."+ID+".defaultdir", dir);
    }

    public boolean getRememberPass() {
		return PreferenceManager.roaming.getBoolean("ftpaccount."+ID+".rememberpass", false);
    }

    public void setRememberPass(boolean b) {
		PreferenceManager.roaming.setBoolean("ftpaccount."+ID+".rememberpass", b);
    }
	
    public void setTimeout(int millis) {
		PreferenceManager.roaming.setInt("ftpaccount."+ID+".timeout", millis); //$NON-NLS-1$
	}
	
    public int getTimeout() {
		return PreferenceManager.roaming.getInt("ftpaccount."+ID+".timeout", 30000); //$NON-NLS-1$
	}
	
    /**
     * Orders accounts by name and treats a null name as empty.
     */
    public int compareTo(Object obj) {
        if (!(obj instanceof FTPAccount)) {
            throw new ClassCastException("A FTPAccount object expected."); //$NON-NLS-1$
        }
        String n=getName();
        if(n==null) n="";
        String n2=((FTPAccount)obj).getName();
        if(n2==null) n2="";
        return n.compareTo(n2);
    }
	
    /**
     * Copies every setting into a new account with its own id, named after this one plus a
     * copied-site suffix, with a counter from 1 up to 10 appended.
     */
    public Object clone() {
        String defaultName = getName()+" "+Strings.Get("FTP.CopiedSiteDefaultSuffix");
        int ctr=0;
        String curName = defaultName;
        while(ctr<10) {
            if(PreferenceManager.roaming.getString("ftpaccount."+curName+".name", null)==null) { 
                ctr=10; break;
            }
            curName = defaultName+" "+(++ctr);
        }
        FTPAccount n = new FTPAccount(curName);
        n.setConnectMode(getConnectMode());
        n.setDefaultDir(getDefaultDir());
        n.setHost(getHost());
        // Remember-password is set before the password so that setPassword knows whether to store
        // it.
        n.setRememberPass(getRememberPass());
        n.setPassword(getPassword());
        n.setPort(getPort());
        n.setTimeout(getTimeout());
        n.setUser(getUser());
        return n;
    }

	
    public void putSettings(Remote remote) {
        remote.setTimeout(getTimeout());
        ((FTPCommons)remote).setConnectMode(getConnectMode());
        remote.setPort(getPort());
    }

}
