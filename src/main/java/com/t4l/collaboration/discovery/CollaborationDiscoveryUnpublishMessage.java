package com.t4l.collaboration.discovery;

import com.t4l.collaboration.CollaborationGroupListing;

/**
 * Announces that the listing's group is no longer published.
 */
public class CollaborationDiscoveryUnpublishMessage extends CollaborationDiscoveryMessage {
	private static final long serialVersionUID = 1L;

	public CollaborationDiscoveryUnpublishMessage(CollaborationGroupListing listing) {
		super(listing);
	}
}
