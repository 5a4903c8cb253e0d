/*
 * Placeholder sidebar entry for an empty location: it builds a new EmptyLocation on request,
 * treats any EmptyLocation as its own, is not serialized, and borrows the FTP icon.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.EmptyLocation;
import com.t4l.io.location.IOLocation;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class EmptySidebarLocation extends SidebarLocation
{
    
    
    
    protected EmptySidebarLocation(SidebarLocation loc)
    {
        super(loc);
    }
    
    
    
    protected EmptySidebarLocation(Element xmlElement)
    {
        super(xmlElement);
    }
    
    
    
    public EmptySidebarLocation()
    {
        super("empty");
        setSerializable(false);
    }
    
    
    
    // Clone the Location instance.
    public SidebarLocation cloneLocation() {
        return new EmptySidebarLocation(this);
    }
    
    
    
    /**
     * Matching is by type only, so every EmptyLocation matches.
     */
    public boolean matches(IOLocation loc)
    {
        if (! (loc instanceof EmptyLocation)) {
            return false;
        } else {
            return true;
        }
    }
    
    
    
    public IOLocation createIOLocation(Cancellable cancellable) throws java.io.IOException
    {
        return new EmptyLocation();
    }
    
    
    
    public Icon getIcon()
    {
        return FTPSidebarLocation.FTP_ICON;
    }
    
    
    
}
