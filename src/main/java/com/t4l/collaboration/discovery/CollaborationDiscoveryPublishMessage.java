package com.t4l.collaboration.discovery;

import com.t4l.collaboration.CollaborationGroupListing;

/**
 * Announces that the listing's group has been published.
 */
public class CollaborationDiscoveryPublishMessage extends CollaborationDiscoveryMessage {
	private static final long serialVersionUID = 1L;

	public CollaborationDiscoveryPublishMessage(CollaborationGroupListing listing) {
		super(listing);
	}
}
