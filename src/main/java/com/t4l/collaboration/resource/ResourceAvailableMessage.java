/*
 * Announcement that the sender holds the resource named in resourceName.
 */
package com.t4l.collaboration.resource;

public class ResourceAvailableMessage extends ResourceMessage {
	private static final long serialVersionUID = 1;		
}
