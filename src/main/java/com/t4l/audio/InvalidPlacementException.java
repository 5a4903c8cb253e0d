package com.t4l.audio;

/**
 * Thrown when an audio entry would be placed where it can't go, such as a start or duration that
 * its track does not allow.
 */
public class InvalidPlacementException extends Exception {
	/**
	 * A fixed id keeps the serialized form from depending on a computed one.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidPlacementException() {
		super();
	}
}
