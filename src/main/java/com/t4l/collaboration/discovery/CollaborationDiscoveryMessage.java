package com.t4l.collaboration.discovery;

import com.google.common.base.Objects;
import com.t4l.collaboration.CollaborationGroupListing;

import java.io.Serializable;

/**
 * Base message of the discovery control protocol.
 * Subclasses carry:
 * <ul>
 * <li>collaboration group publish notifications
 * <li>collaboration group unpublish notifications
 * </ul> 
 */
public class CollaborationDiscoveryMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public CollaborationGroupListing listing;

	/**
	 * Shared counter across all discovery messages, unsynchronized; indexes only order messages
	 * created in this JVM.
	 */
	static int messageCount = 0;

	private int messageIndex;
	
	public CollaborationDiscoveryMessage(CollaborationGroupListing listing) {
		// Pre-increment, so the first message gets index 1.
		messageIndex = ++messageCount;
		this.listing = listing;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("listing", listing)
				.add("index", messageIndex)
				.toString();
	}
}
