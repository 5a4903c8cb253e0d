/*
 * Abstract ResourceWriter whose subclasses report whether their resource is required.
 */
package com.t4l.io.remote;

import com.t4l.io.ResourceWriter;

public abstract class RemoteResourceWriter implements ResourceWriter{
	public abstract boolean isRequiredResource();
}
