/*
 * User-facing exception for a file that cannot be handled, optionally naming that file.
 */
package com.t4l.io;

import com.t4l.UserFriendlyException;

public class UnsupportedFileException extends UserFriendlyException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null unless set by a constructor that takes a filename or by setFilename.
	 */
	protected String filename = null;
	
	public UnsupportedFileException() {}
	
	public UnsupportedFileException(String message) {
		super(message);
	}
	
	public UnsupportedFileException(String message, String filename) {
		super(message);
		this.filename = filename;
	}
	
	public UnsupportedFileException(Throwable cause) {
		super(cause);
	}
	
	public UnsupportedFileException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UnsupportedFileException(String message, String filename, Throwable cause) {
		super(message, cause);
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
}
