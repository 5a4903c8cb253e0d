package com.t4l.io;

import java.io.File;

/**
 * This exception indicates that a process could not obtain a lock for a given
 * file.
 * 
 */
public class FileLockException extends RuntimeException
{

	/**
	 * The file may be null; getMessage is null unless the two-argument constructor is used.
	 */
	final File file;

	public FileLockException(File file)
	{
		this.file = file;
	}

	public FileLockException(File file, String s)
	{
		super(s);
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}
}
