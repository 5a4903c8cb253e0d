/*
 * A group listing that also carries the socket addresses of the group's two brokers, one for
 * messages and one for resources. It travels serialized inside discovery messages.
 * JMSCollaborationNetwork reads the addresses to build transport layers when joining.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.SimpleCollaborationGroupListing;

import java.net.InetSocketAddress;

public class JMSCollaborationGroupListing extends SimpleCollaborationGroupListing {

	private static final long serialVersionUID = 1L;

	/**
	 * In JMSCollaborationNetwork.publish, these come from the ports bound by the main and resource
	 * brokers.
	 */
	private final InetSocketAddress messageAddress;
	private final InetSocketAddress resourceAddress;
	
	public JMSCollaborationGroupListing(String groupID, String groupName, String groupIcon, Collaborator owner, String app, String appVersion, InetSocketAddress messageAddress, InetSocketAddress resourceAddress) {
		super(groupID, groupName, groupIcon, owner, app, appVersion);
		this.messageAddress = messageAddress;
		this.resourceAddress = resourceAddress;
	}

	public InetSocketAddress getMessageAddress() {
		return messageAddress;
	}

	public InetSocketAddress getResourceAddress() {
		return resourceAddress;
	}

}
