package com.t4l.collaboration;

import com.t4l.Cancellable;

import java.util.List;

/**
 * Holds a set of available collaboration groups. List available groups with listAvailableGroups().  Join a group with join().
 */
public interface CollaborationNetwork
{
    /**
     * Queries the network for groups and returns what it received.
     * @throws CollaborationException if an exception occurs
     */
    List<? extends CollaborationGroupListing> listAvailableGroups() throws CollaborationException;

    /**
     * Adds a listener to group listing additions and deletions.
     */
    void addCollaborationNetworkListener(CollaborationNetworkListener listener);

    /**
     * Removes a listener to group listing additions and deletions.
     */
    void removeCollaborationNetworkListener(CollaborationNetworkListener listener);

    /**
     * Joins a collaboration group.
     * @throws CollaborationException if the group cannot be joined.
     */
    CollaborationGroup join(CollaborationGroupListing listing, Cancellable cancelledSignal) throws CollaborationException;

    /**
     * Joins a collaboration group in a read-only mode.
     * @throws CollaborationUserNotApprovedException if the request is not approved
     */
    CollaborationGroup joinReadOnly(CollaborationGroupListing listing, Cancellable cancelledSignal) throws CollaborationException;

    /**
     * Rejoins a collaboration group that had previously been joined as reader but now desires to be a writer.
     * @throws CollaborationUserNotApprovedException if the request is not approved
     */
    CollaborationGroup rejoin(CollaborationGroup oldGroup, Cancellable cancelledSignal) throws CollaborationException;

    /**
     * Leaves a collaboration group.
     */
    void leave(CollaborationGroup group) throws CollaborationException;

    /**
     * Publishes the group to the network.  
     */
    CollaborationGroup publish(String groupID, String groupName, String groupIcon, String application) throws CollaborationException;

    /**
     * Halts publication of the group.
     */
    void unpublish(CollaborationGroup group) throws CollaborationException;

    /**
     * Starts this network.
     * @throws CollaborationException if the network cannot be started. 
     */
    void start() throws CollaborationException;

    /**
     * Stops this network.
     */
    void stop() throws CollaborationException;
}
