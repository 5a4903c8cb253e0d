/*
 * Sidebar entry describing an FTP server: host, port, timeout, user name, password, passive mode,
 * save-password flag and initial path, all kept in the base class's value map under string keys.
 * createIOLocation turns these settings into a connected FTPLocation and lets a cancel request
 * abort the connection attempt. matches decides whether an open FTPLocation points at the same
 * server, user and path. getKeyType tells the base class which keys hold Boolean or Integer
 * values.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.ftp.FTPConnection;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

public class FTPSidebarLocation extends SidebarLocation implements AuthenticatingSidebarLocation
{
    
    
    
    protected static final Icon FTP_ICON =
        new ImageIcon(Application.class.getResource("resources/ftpIcon.png"));
    
    
    
    public static final boolean DEFAULT_PASSIVE_MODE = true;
    /**
     * Read from roaming preferences once when the class loads, falling back to port 21 and a
     * 30-second timeout.
     */
    public static final int DEFAULT_FTP_PORT = PreferenceManager.roaming.getInt("ftp.defaultPort", 21);
    public static final int DEFAULT_TIMEOUT = PreferenceManager.roaming.getInt("sidebar.timeout", 30);
    
    
    
    /**
     * Seeds the typed settings with defaults; text settings stay unset, and their getters return
     * empty strings.
     */
    public FTPSidebarLocation()
    {
        super("ftp");
        setValue("ftpPort", new Integer(DEFAULT_FTP_PORT));
        setValue("timeout", new Integer(DEFAULT_TIMEOUT));
        setValue("passiveMode", new Boolean(DEFAULT_PASSIVE_MODE));
        setValue("savePassword", new Boolean(DEFAULT_SAVE_PASSWORD));
    }
    
    
    
    protected FTPSidebarLocation(Element xmlElement)
    {
        super(xmlElement);
    }
    
    
    
    protected FTPSidebarLocation(FTPSidebarLocation loc)
    {
        super(loc);
    }
    
    
    
    public boolean matches(IOLocation loc)
    {
        if (! (loc instanceof FTPLocation)) {
            return false;
        } else {
            FTPLocation fl = (FTPLocation) loc;
            
            
            
            // compare user name, initial path and server with the given location
            
            String locUsername = fl.getConnection().getUser();
            String myUsername = (String) getValue("name", "");
            
            // A null user name on either side counts as empty, so a connection without a user
            // matches an entry whose name is empty.
            if (locUsername == null) {
                locUsername = "";
            }
            
            if (myUsername == null) {
                myUsername = "";
            }
            
            
            String locInitialPath = fl.getInitialPath();
            String myInitialPath = getInitialPath();
            
            if (locInitialPath == null) {
                locInitialPath = "";
            }
            if (myInitialPath == null) {
                myInitialPath = "";
            }
            
            
            String server =
                (String)getValue("server", "");
            
            // The stored server text may be a numeric address or a host name, so the connection's
            // server is accepted in either form.
            boolean serverEquals =
                (
                    fl.getServer().getHostAddress().equals(server)
                    ||
                    fl.getServer().getHostName().equals(server)
                );
            
            boolean nameEquals =
                (myUsername.equals(locUsername));
            boolean pathEquals =
                (myInitialPath.equals(locInitialPath));
            
            
            
            
            // All three must agree; for example, the same host and user with initial paths that
            // differ by one character do not match.
            return
                (
                    serverEquals
                    &&
                    nameEquals
                    &&
                    pathEquals
                );
        }
    }
    
    
    
    
    public String getServer()
    {
        return (String) getValue("server", "");
    }
    
    
    /**
     * The nickname follows the server while the nickname is empty or still equal to the previous
     * server. With both unset, setting a host copies it into the nickname, and a later server
     * change updates it again. Once the nickname differs from the server, it is kept.
     */
    public void setServer(String server)
    {
        String nickname = getNickname();
        String lastServer = getServer();
        boolean nicknameWasLastServer =
            lastServer.equals(nickname);
        
        if (server == null) {
            server = "";
        }
        setValue("server", server);
        
        if (nickname.length() == 0 || nicknameWasLastServer) {
            setNickname(server);
        }
    }
    
    
    public int getFTPPort()
    {
        return ((Integer) getValue("ftpPort", new Integer(DEFAULT_FTP_PORT))).intValue();
    }
    
    
    public void setFTPPort(int port)
    {
        setValue("ftpPort", new Integer(port));
    }
    
    
    public int getTimeout()
    {
        return ((Integer) getValue("timeout", new Integer(DEFAULT_TIMEOUT))).intValue();
    }
    
    
    public void setTimeout(int timeout)
    {
        setValue("timeout", new Integer(timeout));
    }
    
    
    public String getInitialPath()
    {
        return (String) getValue("initialPath", "");
    }
    
    
    public void setInitialPath(String initialPath)
    {
        if (initialPath == null) {
            initialPath = "";
        }
        setValue("initialPath", initialPath);
    }
    
    
    public Icon getIcon()
    {
        return FTP_ICON;
    }
    
    
    public String getName()
    {
        return (String) getValue("name", "");
    }
    
    
    public void setName(String name)
    {
        if (name == null) {
            name = "";
        }
        setValue("name", name);
    }
    
    
    public String getPassword()
    {
        return (String) getValue("password", "");
    }
    
    
    public void setPassword(String password)
    {
        if (password == null) {
            password = "";
        }
        setValue("password", password);
    }
    
    
    public boolean isPassiveMode()
    {
        return ((Boolean) getValue("passiveMode", new Boolean(DEFAULT_PASSIVE_MODE))).booleanValue();
    }
    
    
    /**
     * Declares the Boolean and Integer keys so that values under them are typed accordingly; other
     * keys use the base mapping.
     */
    protected Class<?> getKeyType(String key)
    {
        if ("passiveMode".equals(key) || "savePassword".equals(key)) {
            return Boolean.class;
        } else if ("ftpPort".equals(key) || "timeout".equals(key)) {
            return Integer.class;
        } else {
            return super.getKeyType(key);
        }
    }
    
    
    public void setPassiveMode(boolean passiveMode)
    {
        setValue("passiveMode", new Boolean(passiveMode));
    }
    
    
    public boolean isSavePassword()
    {
        return ((Boolean) getValue("savePassword", new Boolean(DEFAULT_SAVE_PASSWORD))).booleanValue();
    }
    
    
    public void setSavePassword(boolean savePassword)
    {
        setValue("savePassword", new Boolean(savePassword));
    }
    
    
    
    
    /**
     * Opens a new connection on every call, and any exception from connect propagates to the
     * caller.
     */
    public IOLocation createIOLocation(Cancellable cancellable) throws java.io.IOException
    {
        final FTPConnection connection = new FTPConnection();
        
        
        // A cancel request made while this call is running calls abort on the connection.
        ChangeListener cancelListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                connection.abort();
            }
        };
        
        if (cancellable != null) {
            cancellable.addCancelListener(cancelListener);
        }
        
        
        try {
            // The timeout is stored in seconds and multiplied for the connection, so the default
            // 30 becomes 30000.
            connection.setTimeout(getTimeout() * 1000);
            connection.setPort(getFTPPort());
            connection.setRemoteHost(getServer());
            connection.setLogin(getName(), getPassword());
            // 0 = passive, 1 = active
            connection.setConnectMode(isPassiveMode() ? 0 : 1);
            
            
            connection.connect();
            
            // The new location starts at the stored initial path and carries this entry's
            // nickname.
            FTPLocation loc = new FTPLocation(connection, getInitialPath());
            loc.setNickname(getNickname());
            return loc;
        } finally {
            
            // The listener is removed whether connect succeeds or throws, so a later cancel no
            // longer reaches this connection.
            if (cancellable != null) {
                cancellable.removeCancelListener(cancelListener);
            }
        }
    }
    
    
    
    // Clone the Location instance.
    public SidebarLocation cloneLocation() {
        return new FTPSidebarLocation(this);
    }
    
    
    
    
}
