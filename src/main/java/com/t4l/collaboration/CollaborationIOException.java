package com.t4l.collaboration;

/**
 * Indicates a problem which was caused by an underlying IO error
 * 
 *
 */
public class CollaborationIOException extends CollaborationException {

	public CollaborationIOException() {
		super();
	}

	public CollaborationIOException(String message, Throwable cause) {
		super(message, cause);
	}

	public CollaborationIOException(String message) {
		super(message);
	}

	public CollaborationIOException(Throwable cause) {
		super(cause);
	}

}
