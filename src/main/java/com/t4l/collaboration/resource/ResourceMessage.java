/*
 * Base of all resource protocol messages; carries the namespace.resourceName key.
 */
package com.t4l.collaboration.resource;

import java.io.Serializable;

public class ResourceMessage implements Serializable{
	private static final long serialVersionUID = 1;	
	String resourceName;	
}
