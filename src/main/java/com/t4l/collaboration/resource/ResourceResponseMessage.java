/*
 * Reply carrying the resource and whether receivers should keep it permanently.
 */
package com.t4l.collaboration.resource;

import java.io.Serializable;

public class ResourceResponseMessage extends ResourceMessage {
	private static final long serialVersionUID = 1;	
	boolean persistent;
	Serializable resource;
}
