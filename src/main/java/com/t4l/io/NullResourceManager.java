/*
 * Implements ResourceManager without storing anything: each add call prints its arguments and
 * returns null. Every instance gets a sequential ID from a static counter.
 */
package com.t4l.io;

public class NullResourceManager implements ResourceManager
{
	public String addResource(String resourceName, ResourceWriter writer)
	{
		System.out.println("addResource(" + resourceName + ", " + writer + " );");
		return null;
	}

	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority)
	{
		System.out.println("addUniqueResource(" + resourceName + ", " + writer + ", " + priority + " );");
		return null;
	}

	public String addUniqueResource(String resourceName, ResourceWriter writer)
	{
		System.out.println("addUniqueResource(" + resourceName + ", " + writer + " );");
		return null;
	}

	/**
	 * The counter is not synchronized, so instances created at the same time on different threads
	 * may get the same ID.
	 */
	static long idCtr = 0;
	long id = idCtr++;

	public long getID()
	{
		return id;
	}
}
