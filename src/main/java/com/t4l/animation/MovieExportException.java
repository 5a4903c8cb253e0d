/*
 * Checked exception for a failed movie export. Each constructor passes its message and cause
 * straight to Exception.
 */
package com.t4l.animation;

public class MovieExportException extends Exception {
	private static final long serialVersionUID = 1L;

	public MovieExportException() {
		super();
	}

	public MovieExportException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public MovieExportException(String arg0) {
		super(arg0);
	}

	public MovieExportException(Throwable arg0) {
		super(arg0);
	}
}
