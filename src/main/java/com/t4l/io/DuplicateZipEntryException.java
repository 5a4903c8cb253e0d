/*
 * Unchecked exception for a zip entry name that is already present; the name serves only the
 * message that toString builds.
 */
package com.t4l.io;

public class DuplicateZipEntryException extends RuntimeException
{

	String name;

	public DuplicateZipEntryException(String entryName)
	{
		super();
		this.name = entryName;
	}

	@Override
	public String toString()
	{
		return "The zip entry name \"" + name + "\" already exists in this zip file.  Each name must be unique.";
	}

}
