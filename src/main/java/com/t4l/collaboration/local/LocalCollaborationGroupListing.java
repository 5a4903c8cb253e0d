/*
 * Listing for an in-process group that passes empty strings for the simple listing's two remaining
 * fields, so only ID, name, icon and owner vary.
 */
package com.t4l.collaboration.local;

import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.SimpleCollaborationGroupListing;

public class LocalCollaborationGroupListing extends SimpleCollaborationGroupListing {
    private static final long serialVersionUID = 1L;

    public LocalCollaborationGroupListing(String groupID, String groupName, String groupIcon,
            Collaborator owner) {
        super(groupID, groupName, groupIcon, owner, "", "");
    }
}
