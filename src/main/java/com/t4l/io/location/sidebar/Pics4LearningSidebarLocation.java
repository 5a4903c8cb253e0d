/*
 * Fixed sidebar entry for the Pics4Learning collection, taking its nickname from the location it
 * wraps.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.swing.ScaledIcon;

import javax.swing.Icon;

public class Pics4LearningSidebarLocation extends SidebarLocation
{
    
    
    
    /**
     * Created once per instance, copies included, and returned unchanged by createIOLocation, so
     * repeated calls on one entry give the same location.
     */
    private final Pics4LearningLocation picsLoc = new Pics4LearningLocation();
    
    
    private static final Icon icon =
        new ScaledIcon(Tech4Learning.getIcon("resources/projectsPics4Learning.png"), 16);
    
    
    
    public Pics4LearningSidebarLocation()
    {
        super("pics4learning");
        setEditable(false);
        setDeletable(false);
        setNickname(picsLoc.getName());
        setSerializable(false);
    }
    
    
    protected Pics4LearningSidebarLocation(Pics4LearningSidebarLocation loc)
    {
        super(loc);
    }
    
    
    // Clone the Location instance.
    @Override
    public SidebarLocation cloneLocation() {
        return new Pics4LearningSidebarLocation(this);
    }
    
    
    
    @Override
    public boolean matches(IOLocation loc)
    {
        // Any Pics4LearningLocation matches, not only the one held here.
        boolean matches = false;
        
        if (loc instanceof Pics4LearningLocation) {
            matches = true;
        }
        
        return matches;
    }
    
    
    @Override
    public Icon getIcon()
    {
        return icon;
    }
    
    
    @Override
    public IOLocation createIOLocation(Cancellable cancellable) throws java.io.IOException
    {
        return picsLoc;
    }
    
    
}
