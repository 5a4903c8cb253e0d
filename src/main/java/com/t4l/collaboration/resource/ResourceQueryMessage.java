/*
 * Broadcast asking which collaborators hold the resource named in resourceName.
 */
package com.t4l.collaboration.resource;

public class ResourceQueryMessage extends ResourceMessage {
	private static final long serialVersionUID = 1;		
}
