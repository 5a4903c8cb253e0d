/*
 * Sent to one publisher asking it to send the named resource.
 */
package com.t4l.collaboration.resource;

public class ResourceRequestMessage extends ResourceMessage {
	private static final long serialVersionUID = 1;		
}
