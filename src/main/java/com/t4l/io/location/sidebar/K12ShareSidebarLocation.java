/*
 * Sidebar entry for a K12Share cloud account. It keeps the user name, password, domain,
 * organization ID and name, and a save-password flag in the base class's value map.
 * createIOLocation builds a new connection from the name, password and domain and wraps it in a
 * K12ShareRootLocation, and any such root location matches this entry. equals and hashCode
 * identify entries by those same three credentials.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.util.Strings;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;

public class K12ShareSidebarLocation extends SidebarLocation implements AuthenticatingSidebarLocation
{
    protected static final Icon ONLINE_ICON =
        new ImageIcon(Application.class.getResource("io/location/cloud/resources/iconK12Share16.png"));
    
    
    
    
    /**
     * The default nickname comes from the localized string table.
     */
    public K12ShareSidebarLocation()
    {
        super("online");
        
        setNickname(Strings.Get("NovelSidebar.K12Share.Name"));
    }
    
    
    
    public K12ShareSidebarLocation(Element xmlElement)
    {
        super(xmlElement);
    }
    
    
    
    protected K12ShareSidebarLocation(K12ShareSidebarLocation loc)
    {
        super(loc);
    }
    
    
    
    // Clone the Location instance.
    public SidebarLocation cloneLocation() {
        return new K12ShareSidebarLocation(this);
    }
    
    
    
    public boolean matches(IOLocation loc)
    {
        // Matching is by type only, so a single root location matches every K12Share entry
        // whatever its account.
        if (loc instanceof K12ShareRootLocation) {
            return true;
        } else {
            return false;
        }
    }
    
    
    
    
    public String getName()
    {
        return (String)getValue("name", "");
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
        return (String)getValue("password", "");
    }
    
    
    
    public void setPassword(String password)
    {
        if (password == null) {
            password = "";
        }
        setValue("password", password);
    }
    
    
    
    public Icon getIcon()
    {
        return ONLINE_ICON;
    }
    
    
    
    
    public String getOrganizationID()
    {
        return (String)getValue("organizationID", "");
    }
    
    
    
    public void setOrganizationID(String organizationID)
    {
        if (organizationID == null) {
            organizationID = "";
        }
        setValue("organizationID", organizationID);
    }
    
    
    
    public String getOrganizationName()
    {
        return (String)getValue("organizationName", "");
    }
    
    
    
    public void setOrganizationName(String organizationName)
    {
        if (organizationName == null) {
            organizationName = "";
        }
        setValue("organizationName", organizationName);
    }
    
    
    
    public String getDomain()
    {
        return (String)getValue("domain", "");
    }
    
    
    
    public void setDomain(String domain)
    {
        if (domain == null) {
            domain = "";
        }
        setValue("domain", domain);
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
     * Only savePassword is declared Boolean; all other settings use the base mapping.
     */
    protected Class<?> getKeyType(String key)
    {
        if ("savePassword".equals(key)) {
            return Boolean.class;
        } else {
            return super.getKeyType(key);
        }
    }
    
    
    
    /**
     * Creates a fresh connection and root location on every call.
     */
    public IOLocation createIOLocation(Cancellable cancellable) throws java.io.IOException
    {
        K12ShareConnection connection = new K12ShareConnection(getName(), getPassword(), getDomain());
        return new K12ShareRootLocation(connection);
    }
    
    
    
    /**
     * Two K12Share entries are equal when name, domain and password are all equal, checked in that
     * order and stopping at the first difference. Nickname, organization fields and the
     * save-password flag are not compared, and any other object falls back to the base equality.
     */
    public synchronized boolean equals(Object obj) {
        if (obj instanceof K12ShareSidebarLocation) {
            K12ShareSidebarLocation other = (K12ShareSidebarLocation) obj;
            boolean equals = Objects.equals(getName(), other.getName());
            if (equals) {
                equals = Objects.equals(getDomain(), other.getDomain());
            }
            if (equals) {
                equals = Objects.equals(getPassword(), other.getPassword());
            }
            
            return equals;
        } else {
            return super.equals(obj);
        }
    }
    
    
    
    /**
     * Sums the hash codes of the three fields equals compares, so entries equal on them get equal
     * hashes; the sum may overflow and wrap, as int arithmetic does.
     */
    public int hashCode() {
        int hash = 0;
        
        if (getName() != null) {
            hash += getName().hashCode();
        }
        
        if (getDomain() != null) {
            hash += getDomain().hashCode();
        }
        
        if (getPassword() != null) {
            hash += getPassword().hashCode();
        }
        
        
        return hash;
    }
    
    
}
