package com.t4l.online;

/**
 * An item that the online service keeps (a user, a project, a category...), known by the id the
 * service gave it.
 */
public abstract class OnlineEntity {

	/**
	 * The id is set once at construction and never changes.
	 */
	private final String id;

	public OnlineEntity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
