/*
 * Resource generator that returns one fixed object on every request, with fixed universal and
 * persistent flags; its constructor takes universal before persistent, unlike
 * FileCollaborationResource.
 */
package com.t4l.collaboration.resource;

import java.io.Serializable;

public class SerializableCollaborationResource implements CollaborationResourceGenerator{
	private final Serializable resource;
	private final boolean universal, persistent;
	
	public SerializableCollaborationResource(Serializable resource, boolean universal, boolean persistent){
		this.resource = resource;
		this.universal = universal;
		this.persistent = persistent;
	}

	public Serializable getResource() throws Exception {
		return this.resource;
	}
	
	public boolean isUniversal() {
		return universal;
	}

	public boolean isPersistent() {
		return persistent;
	}	
}
