package com.t4l.online;

import java.io.IOException;

/** The online service refused the user name or password (or the session they opened has ended). */
public class CredentialsException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException, it can be caught together with other network failures.
	 */
	public CredentialsException(String message) {
		super(message);
	}
}
