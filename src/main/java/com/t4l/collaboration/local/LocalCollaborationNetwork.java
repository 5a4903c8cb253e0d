/*
 * Keeps an in-memory registry of local groups keyed by name and hands out the registered
 * instances. publish creates and stores a group, listAvailableGroups turns each stored group into
 * a listing, and join looks the listing's name up again. Every join for a name therefore returns
 * the same group object until unpublish removes it or another publish replaces it.
 */
package com.t4l.collaboration.local;

import com.t4l.Cancellable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationNetworkListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class LocalCollaborationNetwork implements CollaborationNetwork {

    /**
     * TreeMap keeps names sorted, so listAvailableGroups reports groups in name order.
     */
    Map<String, LocalCollaborationGroup> groups = new TreeMap<String, LocalCollaborationGroup>();
    List<CollaborationNetworkListener> listeners = new Vector<CollaborationNetworkListener>();

    @Override
    public CollaborationGroup join(CollaborationGroupListing listing, Cancellable cancellable)
            throws CollaborationException {
        if (!(listing instanceof LocalCollaborationGroupListing)) {
            throw new IllegalArgumentException("Must pass LocalCollaborationGroupListing");
        }

        // groups are keyed by name
        if (!groups.containsKey(listing.getGroupName())) {
            throw new IllegalArgumentException("Invalid discovery group listing");
        }

        // Lookup is by name, not ID, so a listing with any ID but a matching name joins that
        // group.
        return groups.get(listing.getGroupName());
    }

    @Override
    public void addCollaborationNetworkListener(CollaborationNetworkListener listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    @Override
    public void removeCollaborationNetworkListener(CollaborationNetworkListener listener) {
        listeners.remove(listener);
    }

    @Override
    public CollaborationGroup rejoin(CollaborationGroup group, Cancellable cancellable)
            throws CollaborationException {
        // Builds a listing from the group's current name, so rejoin succeeds only while some group
        // is published under that name, and returns whichever instance holds it now.
        return join(new LocalCollaborationGroupListing(group.getGroupID(), group.getName(),
                group.getIcon(), group.getOwner()), cancellable);
    }

    @Override
    public CollaborationGroup joinReadOnly(CollaborationGroupListing collaborationGroupListing,
            Cancellable cancellable) throws CollaborationException {
        return join(collaborationGroupListing, cancellable);
    }

    @Override
    public List<LocalCollaborationGroupListing> listAvailableGroups() {
        List<LocalCollaborationGroupListing> listings = new ArrayList<LocalCollaborationGroupListing>();
        for (LocalCollaborationGroup group : groups.values()) {
            // The group name serves as both ID and name, with an empty icon.
            listings.add(new LocalCollaborationGroupListing(group.getName(), group.getName(), "", group
                    .getOwner()));
        }

        return listings;
    }

    @Override
    public CollaborationGroup publish(String name, String iconName, String application,
            String applicationVersion) {
        // Publishing an existing name replaces the earlier mapping, so later joins reach the new
        // group.
        groups.put(name, new LocalCollaborationGroup(name));
        return groups.get(name);
    }

    @Override
    public void unpublish(CollaborationGroup group) {
        // A non-local group fails the cast with ClassCastException; an unknown name leaves the map
        // unchanged.
        groups.remove(((LocalCollaborationGroup) group).getName());
    }

    @Override
    public void leave(CollaborationGroup group) throws CollaborationException {
    }

    @Override
    public void start() throws CollaborationException {
    }

    @Override
    public void stop() throws CollaborationException {
    }

}
