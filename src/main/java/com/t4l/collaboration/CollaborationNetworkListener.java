package com.t4l.collaboration;

/**
 * Receives notification of group additions and deletions.
 */
public interface CollaborationNetworkListener
{
    /**
     * Data describing about a group has been seen
     * by the network.
     */
    void listingAdded(CollaborationGroupListing listing);

    /**
     * The network believes this group is
     * no longer available. 
     */
    void listingRemoved(CollaborationGroupListing listing);
}
