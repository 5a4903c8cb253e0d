/*
 * Holds the User produced by a login; the reference never changes.
 */
package com.t4l.online;

public class OnlineAppSession {
	private final User user;
	
	public OnlineAppSession(User user) {
		this.user = user;
	}
	
	public User getUser() {
		return this.user;
	}
}
