package com.t4l.collaboration;

import com.google.common.base.Predicate;

import java.io.Serializable;

/**
 * An interface to access to information about a CollaborationGroup before joining it
 *
 */
public interface CollaborationGroupListing extends Serializable {
    
    /**
     * A unique ID corresponding to this group.
     * 
     * @return the unique ID for this group across all Collaborators
     */
    public String getGroupID();
    
    /**
     * The user-visible name of the group
     */
    public String getGroupName();
    
    /**
     * The user visible Collaborator who published this group
     * @return the Collaborator
     */
    public Collaborator getOwner();
    
    /**
     * The icon representing this group
     * @return the icon
     */
    public String getGroupIcon();
    
    /**
     * The name of the application getting collaborated upon.
     */
    public String getApplication();

    /**
     * The version of the application that everyone
     * must have
     */
    public String getApplicationVersion();

    /**
     * Matches listings with the given application and application version
     */
    public static class AppVersionPredicate implements Predicate<CollaborationGroupListing> {
        
        /**
         * Both values must be non-null, since apply() calls equals() on them.
         */
        private final String application;
        
        private final String applicationVersion;
        
        public AppVersionPredicate(String application, String applicationVersion) {
            this.application = application;
            this.applicationVersion = applicationVersion;
        }
        
        /**
         * Matches only when both the application and its version are equal; a listing with a
         * different version is rejected.
         */
        @Override
        public boolean apply(CollaborationGroupListing listing) {
            return application.equals(listing.getApplication()) && applicationVersion.equals(listing.getApplicationVersion());
        }
        
    }
    
}
