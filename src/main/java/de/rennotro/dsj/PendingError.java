package de.rennotro.dsj;

/**
 * The last native error that arrived for an instance that was not listening yet; DSEnvironment
 * keeps one and hands it to the matching instance once.
 */
class PendingError {
	/** The native instance the error belongs to. */
	static long errorId;
	/**
	 * The text of that error. It is only meaningful together with errorId.
	 */
	static String message;
}
