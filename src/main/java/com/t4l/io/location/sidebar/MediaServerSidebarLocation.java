/*
 * Sidebar entry for a media server folder, remembered by its URL string under mediaURL and by its
 * nickname. The public constructor copies both from an existing MediaServerLocation and marks the
 * entry fixed and not serialized. createIOLocation rebuilds a location from the stored URL.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.net.ExtendedURL;

import java.net.URL;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class MediaServerSidebarLocation extends SidebarLocation
{
    
    
    
    protected MediaServerSidebarLocation(MediaServerSidebarLocation loc)
    {
        super(loc);
    }
    
    
    
    public MediaServerSidebarLocation(Element xmlElement)
    {
        super(xmlElement);
    }
    
    
    
    public MediaServerSidebarLocation(MediaServerLocation loc)
    {
        super("media");
        setEditable(false);
        setDeletable(false);
        setNickname(loc.getName());
        setValue("mediaURL", loc.getURL().toString());
        setSerializable(false);
    }
    
    
    // Clone the Location instance.
    public SidebarLocation cloneLocation() {
        return new MediaServerSidebarLocation(this);
    }
    
    
    
    
    
    
    protected Class<?> getKeyType(String key)
    {
        return super.getKeyType(key);
    }
    
    
    public boolean matches(IOLocation loc)
    {
        return matches(loc, getMediaURL());
    }
    
    
    /**
     * Compares the URL strings exactly, with no normalisation; ActivitiesSidebarLocation also
     * calls this for its remote folder.
     */
    public static boolean matches(IOLocation loc, String mediaURL) 
    {
        if (! (loc instanceof MediaServerLocation)) {
            return false;
        } else {
            MediaServerLocation l = (MediaServerLocation) loc;
            return l.getURL().toString().equals(mediaURL);
        }
    }
    
    
    
    public String getMediaURL()
    {
        return (String)getValue("mediaURL", "");
    }
    
    
    public Icon getIcon()
    {
        return FTPSidebarLocation.FTP_ICON;
    }
    
    
    public IOLocation createIOLocation(Cancellable cancellable) throws java.io.IOException
    {
        // An empty or malformed stored URL makes this throw MalformedURLException, which is an
        // IOException.
        URL url = new URL(getMediaURL());
        ExtendedURL e = new ExtendedURL(url);
        e.setName(getNickname());
        return new MediaServerLocation(e);
    }
    
    
}
