/*
 * Checked exception for collaboration failures, such as those declared by the transport layer's
 * sendMessage methods, with the four common Exception constructor forms.
 */
package com.t4l.collaboration;

public class CollaborationException extends Exception {
	public CollaborationException() {
		
	}
	
    public CollaborationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public CollaborationException(final String message) {
        super(message);
    }

    public CollaborationException(final Throwable cause) {
        super(cause);
    }
}
