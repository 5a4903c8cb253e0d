/*
 * Supplies a resource's value and how CollaborationResourceService shares and retains it.
 */
package com.t4l.collaboration.resource;

import java.io.Serializable;

public interface CollaborationResourceGenerator{
	public Serializable getResource() throws Exception;
	public boolean isUniversal();
	public boolean isPersistent();
}
