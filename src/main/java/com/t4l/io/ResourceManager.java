/*
 * Declares priority levels from MIN_PRIORITY 0 to MAX_PRIORITY 4, an ID, and methods that register
 * ResourceWriter objects under string names, each returning a String.
 */
package com.t4l.io;

public interface ResourceManager {
	public long getID();
	public int MAX_PRIORITY = 4;
	public int HIGH_PRIORITY = 3;
	public int MEDIUM_PRIORITY = 2;
	public int LOW_PRIORITY = 1;
	public int MIN_PRIORITY = 0;

	public String addUniqueResource(String name, ResourceWriter res,
			int priority);

	public String addUniqueResource(String name, ResourceWriter res);

	public String addResource(String desiredKey, ResourceWriter res);
}
