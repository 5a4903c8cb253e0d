package com.t4l.io.location;

/**
 * Group that keeps track of the consumers using it.
 */

public interface IOLocationGroup {

	/** Register a new consumer and return an object identifying it. */
	public Object addConsumer();


	/** Release a consumer previously returned by addConsumer(). */
	public void releaseConsumer(Object consumerID);
}
