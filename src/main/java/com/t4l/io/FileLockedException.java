/*
 * User-facing exception for a locked file; both getMessage and getLocalizedMessage return the
 * IO.FileLockedError string filled with the file's name, and the second constructor keeps the
 * underlying exception as the cause.
 */
package com.t4l.io;

import com.t4l.UserFriendlyException;
import com.t4l.util.Strings;

import java.io.File;

public class FileLockedException extends UserFriendlyException
{
	File file;
	
	public FileLockedException(File theFile)
	{
		file = theFile;
	}

	public FileLockedException(Exception rootCause, File theFile){
		this(theFile);
		initCause(rootCause);
	}
	
	@Override
	public String getLocalizedMessage()
	{
		return Strings.Get("IO.FileLockedError",file.getName());
	}
	
	@Override
	public String getMessage()
	{
		return getLocalizedMessage();
	}

}
