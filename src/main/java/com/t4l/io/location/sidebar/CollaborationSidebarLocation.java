/*
 * Sidebar entry for a collaboration network. It stores the network in the base class's value map,
 * claims any CollaborationLocation as its own, and on request opens a collaboration directory for
 * that network filtered by the application's current-version predicate. The entry cannot be
 * edited, deleted or serialized.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.ScaledIcon;

import javax.swing.Icon;

public class CollaborationSidebarLocation extends SidebarLocation {
    
    
    
    protected static final Icon COLLABORATION_ICON =
        new ScaledIcon(Tech4Learning.getIcon("resources/toolbarShareP2.png"), 16);
        
        
    
    protected CollaborationSidebarLocation(SidebarLocation loc) {
        super(loc);
    }
    
    
    
    public CollaborationSidebarLocation(CollaborationNetwork network) {
        super("collaboration");
        setEditable(false);
        setDeletable(false);
        setValue("collaborationNetwork", network);
        setSerializable(false);
        
        setNickname(CollaborationLocation.groupName.getLocalizedText());
    }
    
    
    
    /**
     * Tells the base class that the collaborationNetwork value is a CollaborationNetwork; every
     * other key keeps the base mapping.
     */
    @Override
    protected Class<?> getKeyType(String key) {
        if ("collaborationNetwork".equals(key)) {
            return CollaborationNetwork.class;
        } else {
            return super.getKeyType(key);
        }
    }
    
    
    
    // Clone the Location instance.
    @Override
    public SidebarLocation cloneLocation() {
        return new CollaborationSidebarLocation(this);
    }
    
    
    
    @Override
    public boolean matches(IOLocation loc) {
        // Any collaboration location matches, whatever network it belongs to.
        if (! (loc instanceof CollaborationLocation)) {
            return false;
        } else {
            return true;
        }
    }
    
    
    
    public Icon getIcon() {
        return COLLABORATION_ICON;
    }
    
    
    
    public CollaborationNetwork getCollaborationNetwork() {
        return (CollaborationNetwork) getValue("collaborationNetwork", null);
    }
    
    
    
    /**
     * Builds a new directory on each call and passes it whatever network getCollaborationNetwork
     * returns.
     */
    public IOLocation createIOLocation(Cancellable cancellable) throws java.io.IOException {
        return new CollaborationLocation.Directory(getCollaborationNetwork(),
            Application.getCurrentVersionPredicate());
    }
    
    
    
}
