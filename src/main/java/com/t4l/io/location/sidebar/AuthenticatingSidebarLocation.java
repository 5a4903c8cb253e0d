/*
 * Declares the credential accessors (user name, password and whether to save it) and connection
 * creation shared by sidebar entries that log in to a remote service.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;

public interface AuthenticatingSidebarLocation {
    
    
    
    public String getPassword();
    public void setPassword(String password);
    
    public String getName();
    public void setName(String name);
    
    
    public boolean isSavePassword();
    public void setSavePassword(boolean savePassword);
    
    
    
    public IOLocation createIOLocation(Cancellable cancellable) throws java.io.IOException;
    
}
