package com.t4l.collaboration.local;

import com.t4l.collaboration.SimpleCollaborator;

/**
 * The user of this computer, as a member of a group that lives in this process only. Every
 * instance stands for the same user, so they are equal.
 */
public class LocalCollaborator extends SimpleCollaborator {
	private static final long serialVersionUID = 1L;

	public LocalCollaborator() {
		// The first argument depends only on the login name, so every instance in a JVM gets the
		// same one.
		super("local-" + System.getProperty("user.name"), System.getProperty("user.name"), System.getProperty("os.name"));
	}
}
