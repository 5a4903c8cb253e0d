/*
 * Presents one read-only sidebar entry that merges the locale's shared activities folder, the
 * media server's activities folder and, outside the sandbox, the user's own activities folder into
 * a single combined location. The combined location and the three folder locations are static, so
 * every instance shares them. createIOLocation builds the combined location once, and updateLocale
 * fills in or replaces its sources. matches reuses the same folders to decide whether a browsed
 * location belongs to this entry.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.Sandbox;
import com.t4l.io.location.CombinedLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.SharedMediaLocation;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.library.LibraryUtils;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.Icon;

public class ActivitiesSidebarLocation extends SidebarLocation
{
    
    
    
    /**
     * Localized label used both as this entry's nickname and as the combined location's name.
     */
    private static final LocalizedString ACTIVITIES = new LocalizedString.Basic("PowerMenu.activities");
    
    
    
    private static final Icon icon =
        new ScaledIcon(Tech4Learning.getIcon("resources/projectsActivities.png"), 16);
    
    
    
    /**
     * Built lazily by createIOLocation and shared by all instances; updateLocale replaces its
     * sources but never the object itself.
     */
    private static CombinedLocation activitiesLocation;
    
    /**
     * Set by updateLocale; matches tests file locations against the local and personal folders,
     * and media server locations against the remote one.
     */
    private static SharedMediaLocation localActivitiesDir;
    private static MediaServerLocation remoteActivitiesDir;
    private static SharedMediaLocation myActivitiesDir;
    
    
    
    
    public ActivitiesSidebarLocation()
    {
        super("activities");
        setEditable(false);
        setDeletable(false);
        setNickname(ACTIVITIES.getLocalizedText());
        setSerializable(false);
    }
    
    protected ActivitiesSidebarLocation(ActivitiesSidebarLocation loc)
    {
        super(loc);
    }
    
    
    // Clone the Location instance.
    @Override
    public SidebarLocation cloneLocation() {
        return new ActivitiesSidebarLocation(this);
    }
    
    
    @Override
    public boolean matches(IOLocation loc)
    {
        // Makes sure the static folders are set before they are compared; a first call here runs
        // updateLocale with the default locale.
        createIOLocation();
        boolean matches = false;
        String filePath = null;
        if (loc instanceof FileLocation) {
            if (localActivitiesDir != null) {
                filePath = localActivitiesDir.getFile().getAbsolutePath();
                matches = FileSidebarLocation.matches(loc, filePath);
            }
            // A file location that misses the shared folder can still match the personal folder,
            // which stays null inside the sandbox.
            if ((! matches) && (myActivitiesDir != null)) {
                filePath = myActivitiesDir.getFile().getAbsolutePath();
                matches = FileSidebarLocation.matches(loc, filePath);
            }
        } else if (loc instanceof MediaServerLocation) {
            if (remoteActivitiesDir != null) {
                String mediaURL = remoteActivitiesDir.getURL().toString();
                matches = MediaServerSidebarLocation.matches(loc, mediaURL);
            }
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
        // Ignores the cancellable and returns the one shared combined location.
        return createIOLocation();
    }
    
    
    public static IOLocation createIOLocation()
    {
        // The field is assigned before updateLocale runs, so updateLocale's own null check does
        // not call back here and the two methods do not recurse.
        if (activitiesLocation == null) {
            activitiesLocation = new DirectoryFirstCombinedLocation();
            updateLocale(null);
        }
        
        return activitiesLocation;
    }
    
    
    /**
     * Points the shared combined location at the activities folders for the given locale, or for
     * the default locale when null, and can be called again when the locale changes.
     */
    public static void updateLocale(Locale l)
    {
        if (activitiesLocation == null) {
            createIOLocation();
        }
        
        if (l == null) {
            l = Locale.getDefault();
        }
        
        
        localActivitiesDir = SharedMediaLocation.getActivities(l);
        try {
            // A failure here is logged and swallowed, so the local folder is still installed; the
            // remote field keeps its earlier value, which is null on a first call.
            remoteActivitiesDir = MediaServerLocation.getActivities(l);
        } catch (Throwable t) {
            ErrorManager.println(t);
        }
        
        
        activitiesLocation.setSourceDirectories(new IOLocation[] {localActivitiesDir, remoteActivitiesDir});
        // The personal folder is added as a file entry only outside the sandbox and only when the
        // library reports one; otherwise myActivitiesDir keeps its earlier value.
        if (! Sandbox.isActive()) {
            File f = LibraryUtils.getMyActivities();
            if (f != null) {
                myActivitiesDir = new SharedMediaLocation(f);
                activitiesLocation.setFiles(new IOLocation[] {myActivitiesDir});
            }
        }
    }
    
    
    private static class DirectoryFirstCombinedLocation extends CombinedLocation
    {
        public DirectoryFirstCombinedLocation() {
            super(null, ACTIVITIES.getLocalizedText(), null, null, null);
        }
        
        public DirectoryFirstCombinedLocation(IOLocation parent, String name, IOLocation[] directories, IOLocation[] files, Comparator<IOLocation> comparator) {
            super(parent, name, directories, files, comparator);
        }
        
        /**
         * A child whose name equals the user's activities folder name gets a fixed -3. Other
         * directories get one less than the base weight, and files get the base weight unchanged.
         * For example, a directory with base weight 0 gets -1.
         */
        public int getSortingWeight(IOLocation child)
        {
            int weight = 0;
            File myActivities = LibraryUtils.getMyActivities();
            if ((myActivities != null) && (child.getName().equals(myActivities.getName()))) {
                weight = -3;
            } else if (child.isDirectory()) {
                weight = super.getSortingWeight(child) - 1;
            } else {
                weight = super.getSortingWeight(child);
            }
            
            return weight;
        }
        
        
        /**
         * Overrides the factory so that combined children built through it are also
         * DirectoryFirstCombinedLocation and keep this weighting.
         */
        public CombinedLocation makeCombinedLocation(IOLocation parent, String name, IOLocation[] directories, IOLocation[] files, Comparator<IOLocation> comparator) {
            return new DirectoryFirstCombinedLocation(parent, name, directories, files, comparator);
        }
    }
}
