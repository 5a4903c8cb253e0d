package com.t4l.online;

/** A comment kept on the online service. */
public class Comment extends OnlineEntity {

	/**
	 * The id is the one the online service gave this comment.
	 */
	public Comment(String id) {
		super(id);
	}
}
