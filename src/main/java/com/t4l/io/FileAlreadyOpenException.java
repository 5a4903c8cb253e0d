/*
 * Unchecked exception naming a file that is already open; toString builds its message from the
 * file's name alone.
 */
package com.t4l.io;

import java.io.File;

public class FileAlreadyOpenException extends RuntimeException
{
	File file;

	public FileAlreadyOpenException(File file)
	{
		super();
		this.file = file;
	}

	@Override
	public String toString()
	{
		return "FileAlreadyOpenException: The file \"" + file.getName() + "\" is already open.";
	}
}
